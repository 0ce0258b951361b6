/*
 * Binds BasicVideoListPage to one partner's id and starts its first load in the constructor, so
 * the page has data without any call from the host.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;

import cn.bratatro.drabevia.view.video.BasicVideoListPage;

/**
 * The videos tab of the partner detail screens: the partner's videos, loaded as soon as the page
 * is created.
 */
public class PartnerVideoPage extends BasicVideoListPage {

    public PartnerVideoPage(Context context, String partnerId) {
        super(context, partnerId);
        // The detail screens never call getDataList, so the page loads itself.
        getDataList();
    }
}
