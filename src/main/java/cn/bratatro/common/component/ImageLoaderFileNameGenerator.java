package cn.bratatro.common.component;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * Names a cached or downloaded file after the MD5 of its URI, so the same URI always gets the
 * same name.
 */
public class ImageLoaderFileNameGenerator extends Md5FileNameGenerator {
}
