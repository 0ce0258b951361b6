/*
 * Shows a detail screen for either a single partner (type 1) or an organisation (type 4), built
 * from a field map that MyApplication holds. The screen has a header, a tab strip, a ViewPager of
 * pages and actions for thanks, follow, share and comment. onCreate reads the map and the type,
 * and init then runs three steps in order: it builds the pages with their matching tab buttons,
 * wires the header, pager and buttons, and sets up the comment bar. onWindowFocusChanged later
 * finishes the sizes that depend on measured views. A thanks toggle updates the screen at once,
 * while follow and comment changes wait for onResponseAsyncTaskRender; like and follow states are
 * also written to MyApplication and announced by broadcasts.
 */
package cn.bratatro.drabevia.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.DensityUtil;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.BasePagerAdapter;
import cn.bratatro.drabevia.util.WindowUtils;
import cn.bratatro.drabevia.view.BasePage;
import cn.bratatro.drabevia.view.partner.PartnerBasePage;
import cn.bratatro.drabevia.view.partner.PartnerCommentPage;
import cn.bratatro.drabevia.view.partner.PartnerExpertPage;
import cn.bratatro.drabevia.view.partner.PartnerInfoPage2;
import cn.bratatro.drabevia.view.partner.PartnerVideoPage;
import cn.bratatro.drabevia.view.scrollablelayout.CanScrollVerticallyDelegate;
import cn.bratatro.drabevia.view.scrollablelayout.ScrollableLayout;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Relies on BaseActivity for addRequestAsyncTask, showToast and the onResponseAsyncTaskRender
 * callback, which hands back each request's result together with the request ID it was sent with.
 */
public class PartnerDetailActivity2
        extends BaseActivity {

    /**
     * Accepted values for the KEY_DETAIL_TYPE extra. Every switch in this class handles only these
     * two, and they choose the page set, header fields, toolbar title and share title.
     */
    public static final int DETAIL_TYPE_PARTNER     = 1;
    public static final int DETAIL_TYPE_PARTNER_ORG = 4;

    public static final String KEY_DETAIL_TYPE = "KEY_DETAIL_TYPE";

    /**
     * Key under which onSaveInstanceState stores the scroll offset of the scrollable layout.
     */
    private static final String ARG_LAST_SCROLL_Y = "arg.LastScrollY";

    /**
     * onActivityResult acts only when this request code and the result code below arrive together;
     * it then refreshes the video list.
     */
    private static final int REQUEST_UPDATE_LIST = 0;
    private static final int RESULT_UPDATE_LIST = 1;

    /**
     * Base of the share link. The partner id is appended with no separator, so the title link, the
     * content link and the site link all end in the id.
     */
    private static final String SHARE_PARTNER_URL = "http://api.app.example/wiki/partner/share/";

    private ScrollableLayout scrollableLayout;
    /**
     * Pages shown by the ViewPager. Their order must match tabButtonList, because tab clicks,
     * onPageSelected and onWindowFocusChanged all address pages by index.
     */
    private List<BasePage>   infoPager;

    /**
     * Held separately so that a comment the server has confirmed can be inserted at the top of its
     * list in onResponseAsyncTaskRender.
     */
    private PartnerCommentPage partnerCommentsPager;

    /**
     * Starts as the partner type and is overwritten from the intent extra in onCreate.
     */
    private int currentType = 1;

    private String userId;
    /**
     * Read from the map's "id" entry and kept as an Object. Most requests, intents and app-state
     * keys use its toString, while the comment request passes the object itself.
     */
    private Object partnerId;

    /**
     * Refreshed on every onResume, together with userId, and read by the thanks and follow click
     * handlers.
     */
    private boolean isLogon           = false;
    /**
     * Kept in step by changeFollowButtonStatus. The follow click handler reads the button tag
     * instead of this field.
     */
    private boolean isPartnerFollow   = false;
    /**
     * Makes the layout sizing in onWindowFocusChanged run only once, on the first focus change
     * after the pages exist.
     */
    private boolean isFinishInit      = false;

    /**
     * The comment input bar. onPageSelected shows it only while the comment page is current.
     */
    private RelativeLayout   partner_sender_container_rl;

    /**
     * Tab buttons in the same order as infoPager. Whichever fetch method runs rebuilds this list.
     */
    private List<Button>     tabButtonList;

    /**
     * Partner fields shared with the rest of the app, such as "id", "name", "org" and
     * "likes_count". Nearly every method reads it, and when it is null init never runs.
     */
    private Map<String, Object> partnerDetailMap;

    private InputMethodManager inputMethodManager;
    /**
     * One dialog is reused for follow, unfollow and comment submission. onResponseAsyncTaskRender
     * dismisses it only when it is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Assigned partway through initUI. The scroll delegate and the tab listeners that use it are
     * created earlier, but they only run after that assignment.
     */
    private ViewPager partner_detail_vp;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this comes ahead of
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_partner_detail2);

        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);

        Intent intent = getIntent();
        if(intent != null) {
            // With no extra, the screen falls back to the single-partner type.
            currentType = intent.getIntExtra(KEY_DETAIL_TYPE, DETAIL_TYPE_PARTNER);
        }

        partnerDetailMap = MyApplication.getInstance(this).getPartnerDetailMap();

        // A null map skips all page, header and button setup. onResume still sets up the toolbar.
        if(partnerDetailMap != null) {
            partnerId = partnerDetailMap.get("id");

            init();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The offset is saved only after initUI has found the layout.
        if(scrollableLayout != null) {
            outState.putInt(ARG_LAST_SCROLL_Y, scrollableLayout.getScrollY());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The page label for tracking. It is paired with the onPageEnd call in onPause.
        MobclickAgent.onPageStart("专家机构详情");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on each resume, so a login completed on another screen applies when the user
        // returns. The comment sender reads the login state directly rather than from this field.
        isLogon = MyApplication.getInstance(this).isLogon();

        userId = MyApplication.getInstance(this).getUserId_2();

        // The toolbar title and back icon are set again on every resume, even when init was
        // skipped.
        initToolbar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("专家机构详情");
    }

    /**
     * The order matters. initPagerList creates infoPager and tabButtonList, which initUI needs for
     * the adapter, the indicator width and the tab colours. initCommentInput assigns the input bar
     * that onPageSelected and onWindowFocusChanged use.
     */
    private void init() {
        initPagerList();
        initUI();
        initCommentInput();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.dark_gray));

        // A type other than these two leaves whatever title the layout provides.
        switch(currentType) {
            case DETAIL_TYPE_PARTNER:
                toolbar.setTitle("专家详情");
                break;

            case DETAIL_TYPE_PARTNER_ORG:
                toolbar.setTitle("机构详情");
                break;
        }

        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_back));
        }
    }

    private void initPagerList() {
        // Fills the header for the chosen type, then builds the pages and tab buttons. Each fetch
        // method replaces tabButtonList.
        switch(currentType) {
            case DETAIL_TYPE_PARTNER:
                initPartnerInfo();

                infoPager = fetchPartnerInfoPagers();
                break;

            case DETAIL_TYPE_PARTNER_ORG:
                initPartnerOrgInfo();

                infoPager = fetchPartnerOrgInfoPagers();
                break;
        }
    }

    private void initUI() {
        scrollableLayout = (ScrollableLayout)findViewById(R.id.scrollable_layout);

        RelativeLayout tabs = (RelativeLayout)findViewById(R.id.partner_detail_tab_rl);
        LinearLayout layout = (LinearLayout)findViewById(R.id.partner_detail_main_ll);
        scrollableLayout.setDraggableView(tabs);
        // Lets ScrollableLayout ask the current page whether its list can still scroll in a
        // direction. Before the pages exist it answers false.
        scrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {

            @SuppressLint("NewApi")
            @Override
            public boolean canScrollVertically(int direction) {
                boolean isCanListScrollVertically = false;

                if(infoPager != null) {
                    // Every page placed in infoPager must extend PartnerBasePage, or this cast
                    // throws while the user is scrolling.
                    isCanListScrollVertically = ((PartnerBasePage)infoPager.get(partner_detail_vp.getCurrentItem())).canListScrollVertically(direction);
                }

                return isCanListScrollVertically;
            }

        });

        // The initial count comes from "likes_count", defaulting to 0. changeThanksTextStatus also
        // stores it in the count view's tag, which the thanks click handler reads back.
        int likeCount = TypeUtil.getInteger(partnerDetailMap.get("likes_count"), 0);
        changeThanksTextStatus(likeCount);

        partner_detail_vp = (ViewPager)findViewById(R.id.partner_detail_vp);
        BasePagerAdapter basePagerAdapter = new BasePagerAdapter(infoPager);
        partner_detail_vp.setAdapter(basePagerAdapter);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // 指示条宽度：屏幕宽度减去左右各48dp的边距后按分页数平分
        final int padding = DensityUtil.dip2px(this, 48);
        // For example, with a 1080px-wide screen and a padding of 144px, three pages give (1080 -
        // 288) / 3 = 264px per tab, and four pages give 198px.
        final int width = (outMetrics.widthPixels - padding * 2) / infoPager.size();

        final View partner_detail_tab_bottom_line = findViewById(R.id.partner_detail_tab_bottom_line);
        // The indicator is one tab wide and 4dp tall and sits at the bottom of the tab strip. Its
        // horizontal position is set only in onPageScrolled.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, DensityUtil.dip2px(this, 4));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        partner_detail_tab_bottom_line.setLayoutParams(params);

        // Gives the pager a fixed pixel height from caculateMinContentLayoutHeight instead of
        // letting it wrap its content.
        int vpHeight = caculateMinContentLayoutHeight();
        FrameLayout.LayoutParams vpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, vpHeight);
        partner_detail_vp.setLayoutParams(vpParams);

        partner_detail_vp.setCurrentItem(0, true);
        partner_detail_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Colours only the tab at the selected position with the theme colour. This relies
                // on tabButtonList being as long as infoPager and in the same order.
                for(int i=0;i<tabButtonList.size();i++) {
                    if(position == i) {
                        tabButtonList.get(i).setTextColor(getResources().getColor(R.color.default_theme));
                    } else {
                        tabButtonList.get(i).setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                }

                BasePage pager = infoPager.get(position);
                if(pager != null) {
                    if(partner_sender_container_rl != null) {
                        // Any other page gets INVISIBLE rather than GONE, so the bar keeps its
                        // space in the layout.
                        if(pager instanceof PartnerCommentPage) {
                            partner_sender_container_rl.setVisibility(View.VISIBLE);
                        } else {
                            partner_sender_container_rl.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 指示条位置 = 左边距 + (当前页序号 + 页内偏移比例) * 指示条宽度
                float offset = width * (position + positionOffset);

                // For example, with a width of 264 and a padding of 144, position 1 at offset 0.5
                // gives 264 * 1.5 = 396, so the indicator's x is 540.
                partner_detail_tab_bottom_line.setX(padding + offset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        final TextView partner_detail_thanks_count_tv = (TextView)findViewById(R.id.partner_detail_thanks_count_tv);

        final String partnerName = TypeUtil.getString(partnerDetailMap.get("name"), "");

        final ImageView partner_detail_top_bg_iv = (ImageView)findViewById(R.id.partner_detail_top_bg_iv);
        // The header image is the full screen width with a 16:9 height. Java evaluates widthPixels
        // * 9 first and then divides by 16, so 1080 gives 9720 / 16 = 607. onWindowFocusChanged
        // later replaces these params.
        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(outMetrics.widthPixels, outMetrics.widthPixels * 9/16);
        partner_detail_top_bg_iv.setLayoutParams(ivParams);

        int[] bgPicArray = new int[]{R.drawable.bg_partner_detail1, R.drawable.bg_partner_detail2, R.drawable.bg_partner_detail3, R.drawable.bg_partner_detail4, R.drawable.bg_partner_detail5};
        // nextDouble is in [0, 1), so multiplying by 5 and truncating gives 0 to 4. The index
        // stays in bounds, and each creation may pick a different background.
        int arrayIndex = (int)(new Random().nextDouble() * bgPicArray.length);
        Drawable bgDrawable = getResources().getDrawable(bgPicArray[arrayIndex]);

        partner_detail_top_bg_iv.setImageDrawable(bgDrawable);

        final Button partner_detail_thanks_btn = (Button)findViewById(R.id.partner_detail_thanks_btn);

        // The stored like state for this id, defaulting to false. changeThanksButtonStatus writes
        // it back unchanged and sets the button tag.
        boolean isHasLikes = MyApplication.getInstance(this).isPartnerHasLikes(partnerId.toString(), false);

        changeThanksButtonStatus(isHasLikes);
        partner_detail_thanks_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isLogon) {
                    // The current state comes from the button tag that changeThanksButtonStatus
                    // sets, not from MyApplication.
                    boolean isHasLikes = TypeUtil.getBoolean(partner_detail_thanks_btn.getTag(), false);

                    if(!Validator.isIdValid(partnerId)) {
                        showToast("感谢失败，请刷新重试");
                    } else if(!Validator.isIdValid(userId)) {
                        showToast("感谢失败，登录信息失效，请重新登录尝试");
                    } else {
                        CommonRequest thanksPartnerRequest = new CommonRequest();

                        // The count is read from the count view's tag, so repeated toggles build
                        // on the last count shown.
                        int likeCount = TypeUtil.getInteger(partner_detail_thanks_count_tv.getTag(), 0);

                        if(!isHasLikes) {
                            thanksPartnerRequest.setRequestApiName("/partner_like/create");
                            thanksPartnerRequest.setRequestID("REQUEST_ID_PARTNER_LIKE_CREATE");
                            showToast("您成功感谢了"+partnerName);

                            likeCount++;
                        } else {
                            thanksPartnerRequest.setRequestApiName("/partner_like/remove");
                            thanksPartnerRequest.setRequestID("REQUEST_ID_PARTNER_LIKE_REMOVE");
                            showToast("您取消了对"+partnerName+"的感谢");

                            // Removing a thanks never takes the count below zero.
                            if(likeCount >0) {
                                likeCount--;
                            }
                        }

                        thanksPartnerRequest.addRequestParam("partner_id", partnerId.toString());
                        thanksPartnerRequest.addRequestParam("user_id", userId);

                        // onResponseAsyncTaskRender has no branch for the like request IDs. The
                        // button, the stored state, the count and the broadcast are all updated
                        // right here, without waiting for the server.
                        addRequestAsyncTask(thanksPartnerRequest, false);

                        isHasLikes = isHasLikes ? false : true;

                        // Updates the button and its tag and stores the new state in
                        // MyApplication. changeThanksTextStatus then shows the count and
                        // broadcasts it.
                        changeThanksButtonStatus(isHasLikes);

                        changeThanksTextStatus(likeCount);
                    }
                } else {
                    showToast("登录才能对专家进行感谢");
                }
            }

        });

        final Button partner_detail_follow_btn = (Button)findViewById(R.id.partner_detail_follow_btn);

        // Initial follow state from MyApplication. changeFollowButtonStatus sets the field, the
        // tag and the stored value, and broadcasts the state.
        isPartnerFollow = MyApplication.getInstance(this).isPartnerHasFollow(partnerId.toString(), false);

        changeFollowButtonStatus(isPartnerFollow);
        partner_detail_follow_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login, a valid partner id and a valid user id are all required. If any one is
                // missing, the user sees the same failure toast.
                if(isLogon && Validator.isIdValid(partnerId) && Validator.isIdValid(userId)) {
                    // The local copy read from the tag hides the field of the same name.
                    boolean isPartnerFollow = TypeUtil.getBoolean(v.getTag(), false);

                    if(!isPartnerFollow) {
                        if(progressDialog != null) {
                            progressDialog.setMessage(getString(R.string.submit_follow_tips));
                            progressDialog.show();
                        }

                        // 关注专家
                        CommonRequest followPartnerRequest = new CommonRequest();
                        followPartnerRequest.setRequestApiName("/partner_follow/create");
                        followPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_CREATE");
                        followPartnerRequest.addRequestParam("partner_id", partnerId.toString());
                        followPartnerRequest.addRequestParam("user_id", userId);
                        // The button only changes once the response arrives with status 0, in
                        // onResponseAsyncTaskRender.
                        addRequestAsyncTask(followPartnerRequest);
                    } else {
                        // Unfollowing needs the user to confirm first. Only the positive button
                        // sends the remove request.
                        BasicDialog.Builder alertDialogBuilder = new BasicDialog.Builder(PartnerDetailActivity2.this);
                        alertDialogBuilder.setTitle("提示");
                        alertDialogBuilder.setMessage("确定取消对该专家的关注？");
                        alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertDialogBuilder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if(progressDialog != null) {
                                    progressDialog.setMessage(getString(R.string.remove_follow_tips));
                                    progressDialog.show();
                                }

                                // 取消关注专家
                                CommonRequest followPartnerRequest = new CommonRequest();
                                followPartnerRequest.setRequestApiName("/partner_follow/remove");
                                followPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_REMOVE");
                                followPartnerRequest.addRequestParam("partner_id", partnerId.toString());
                                followPartnerRequest.addRequestParam("user_id", userId);

                                addRequestAsyncTask(followPartnerRequest);
                            }
                        });

                        alertDialogBuilder.create().show();
                    }
                } else {
                    showToast(getString(R.string.follow_partner_failed));
                }
            }
        });

        Button partner_detail_share_btn = (Button)findViewById(R.id.partner_detail_share_btn);
        partner_detail_share_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showShare();
            }

        });
    }

    /**
     * Fills the header for a single partner: avatar, name, position and org.
     */
    private void initPartnerInfo() {

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        // The action bar height is resolved from the theme attribute. Together with 16dp it forms
        // the avatar's top margin.
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        String name     = TypeUtil.getString(partnerDetailMap.get("name"), "");
        String position = TypeUtil.getString(partnerDetailMap.get("position"), "");
        String org      = TypeUtil.getString(partnerDetailMap.get("org"), "");

        // 头像缩略图、头像图标
        String headPhotoThumbnailUri = TypeUtil.getString(partnerDetailMap.get("head_photo_thumbnail_uri"));
        String headPhotoUri = TypeUtil.getString(partnerDetailMap.get("head_photo_uri"));
        // Uses the full photo URI when the thumbnail entry is missing. If both are null, the
        // loader shows the empty-URI placeholder.
        headPhotoThumbnailUri = headPhotoThumbnailUri == null ? headPhotoUri : headPhotoThumbnailUri;

        RelativeLayout partner_detail_head_bg = (RelativeLayout)findViewById(R.id.partner_detail_head_bg);

        final ImageView partner_detail_iv = (ImageView)findViewById(R.id.partner_detail_iv);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // The avatar box is square and one fifth of the screen width, for example 1080 / 5 =
        // 216px.
        int width = outMetrics.widthPixels /5;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, actionBarHeight+DensityUtil.dip2px(this, 16), 0, 0);

        partner_detail_head_bg.setLayoutParams(params);

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory()
            .cacheOnDisc()
            .showImageOnFail(R.drawable.default_user_head_phote)
            .showImageForEmptyUri(R.drawable.default_user_head_phote)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

        // The image is cached in memory and on disk. Failed or empty URIs both show the default
        // head image.
        ImageLoader.getInstance().displayImage(
            headPhotoThumbnailUri, partner_detail_iv, displayImageOptions,
            new DefaultImageLoadingListener(this, partner_detail_iv));

        TextView  partner_detail_name_tv = (TextView) findViewById(R.id.partner_detail_name_tv);
        TextView  partner_detail_position_tv = (TextView) findViewById(R.id.partner_detail_position_tv);
        TextView  partner_detail_org_tv = (TextView) findViewById(R.id.partner_detail_org_tv);
        View partner_detail_dot = findViewById(R.id.partner_detail_dot);

        // An empty name or position hides its view entirely.
        if(!TextUtils.isEmpty(name)) {
            partner_detail_name_tv.setText(name);
        } else {
            partner_detail_name_tv.setText(null);
            partner_detail_name_tv.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(position)) {
            partner_detail_position_tv.setText(position);
        } else {
            partner_detail_position_tv.setText(null);
            partner_detail_position_tv.setVisibility(View.GONE);
        }

        int likeCount = TypeUtil.getInteger(partnerDetailMap.get("likes_count"), 0);

        // An empty org keeps the org view in place with no text but hides the dot before it.
        // changeThanksTextStatus checks the same org value before it shows the dot again.
        if(!TextUtils.isEmpty(org)) {
            partner_detail_org_tv.setText(org);
        } else {
            partner_detail_org_tv.setText(null);
            partner_detail_dot.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the header for an organisation. Only the name is shown, and position, org and dot are
     * always hidden.
     */
    private void initPartnerOrgInfo() {

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        String name     = TypeUtil.getString(partnerDetailMap.get("name"), "");

        // 头像缩略图、头像图标
        String headPhotoThumbnailUri = TypeUtil.getString(partnerDetailMap.get("head_photo_thumbnail_uri"));
        String headPhotoUri = TypeUtil.getString(partnerDetailMap.get("head_photo_uri"));
        headPhotoThumbnailUri = headPhotoThumbnailUri == null ? headPhotoUri : headPhotoThumbnailUri;

        RelativeLayout partner_detail_head_bg = (RelativeLayout)findViewById(R.id.partner_detail_head_bg);

        final ImageView partner_detail_iv = (ImageView)findViewById(R.id.partner_detail_iv);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        int width = outMetrics.widthPixels /5;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Unlike the partner header, this adds a horizontal margin of 12 raw pixels, not dp.
        params.setMargins(12, actionBarHeight+DensityUtil.dip2px(this, 16), 12, 0);

        partner_detail_head_bg.setLayoutParams(params);

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory()
            .cacheOnDisc()
            .showImageOnFail(R.drawable.default_user_head_phote)
            .showImageForEmptyUri(R.drawable.default_user_head_phote)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

        ImageLoader.getInstance().displayImage(
            headPhotoThumbnailUri, partner_detail_iv, displayImageOptions,
            new DefaultImageLoadingListener(this, partner_detail_iv));

        TextView  partner_detail_name_tv     = (TextView)findViewById(R.id.partner_detail_name_tv);
        TextView  partner_detail_position_tv = (TextView)findViewById(R.id.partner_detail_position_tv);
        TextView  partner_detail_org_tv      = (TextView)findViewById(R.id.partner_detail_org_tv);
        View      partner_detail_dot         = findViewById(R.id.partner_detail_dot);

        partner_detail_position_tv.setVisibility(View.GONE);
        partner_detail_org_tv.setVisibility(View.GONE);
        partner_detail_dot.setVisibility(View.GONE);

        // An empty name is cleared, but the view stays visible.
        if(!TextUtils.isEmpty(name)) {
            partner_detail_name_tv.setText(name);
        } else {
            partner_detail_name_tv.setText(null);
        }

    }

    /**
     * Sets up the comment input bar. Sending and the live validation are active only when the map
     * allows comments.
     */
    private void initCommentInput() {
        partner_sender_container_rl = (RelativeLayout)findViewById(R.id.partner_sender_container_rl);

        // Defaults to 1 when the map or the key is missing. Any value other than exactly 1
        // disables the input and the send button.
        int partner_comment_available = 1;
        if(partnerDetailMap != null) {
            partner_comment_available = TypeUtil.getInteger(partnerDetailMap.get("partner_comment_available"), 1);
        }

        final EditText partner_sender_input_et      = (EditText)findViewById(R.id.partner_sender_input_et);
        final Button partner_sender_send_message_btn = (Button)findViewById(R.id.partner_sender_send_message_btn);

        // 评论可用
        if(partner_comment_available == 1) {

            partner_sender_send_message_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order: network, then login, then comment validity. Invalid
                    // text is ignored here without a toast, because the text watcher shows the
                    // error.
                    if(NetworkUtil.isNetworkAvaliable(PartnerDetailActivity2.this)) {
                        if(!MyApplication.getInstance(PartnerDetailActivity2.this).isLogon()) {
                            showToast("需要登录才能进行评论");
                        } else {
                            // The user id is read fresh from MyApplication rather than from the
                            // field set in onResume.
                            String userId = MyApplication.getInstance(PartnerDetailActivity2.this).getUserId_2();
                            String commentText = partner_sender_input_et.getText().toString().trim();

                            if(Validator.isCommentValid(commentText)) {

                                if(progressDialog != null) {
                                    progressDialog.setMessage(getString(R.string.submit_comment_pb_tip));
                                    progressDialog.show();
                                }

                                CommonRequest submitComment = new CommonRequest();
                                submitComment.setRequestApiName("/partner_comment/create");
                                submitComment.setRequestID("REQUEST_ID_PARTNER_COMMENT_CREATE");
                                submitComment.addRequestParam("text", commentText);
                                submitComment.addRequestParam("user_id", userId);
                                // The partner id is passed here as the raw object, not its string.
                                submitComment.addRequestParam("partner_id", partnerId);

                                addRequestAsyncTask(submitComment);
                            }
                        }
                    } else {
                        showToast("网络断开，请检查网络设置");
                    }
                }
            });

            partner_sender_input_et.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only a non-empty change schedules a check. Clearing all the text leaves the
                    // send button as it was.
                    if(s.toString().length() > 0) {
                        partner_sender_input_et.setError(null);
                        // Each change posts its own check to run 1000ms later, and earlier posts
                        // are not removed. Several checks may therefore run, and each one reads
                        // the text as it is at run time.
                        partner_sender_input_et.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String userInputText = partner_sender_input_et.getText().toString();

                                boolean isSendButtonEnabled = true;

                                // Empty text disables sending. Non-empty text that fails
                                // validation shows an error and also disables it.
                                if(userInputText == null || userInputText.length() <1) {
                                    isSendButtonEnabled = false;
                                } else {
                                    if(userInputText.length() >0) {
                                        if(!Validator.isCommentValid(userInputText)) {
                                            partner_sender_input_et.setError(getString(R.string.comment_input_user_input_length_error_title));
                                            isSendButtonEnabled = false;
                                        }
                                    }
                                }

                                partner_sender_send_message_btn.setEnabled(isSendButtonEnabled);
                            }

                        }, 1000);
                    }
                }
            });

            partner_sender_input_et.setEnabled(true);
        } else {
            // With comments closed, the input shows a closed hint and both controls are disabled.
            partner_sender_input_et.setHint("评论已关闭");
            partner_sender_input_et.setEnabled(false);
            partner_sender_send_message_btn.setEnabled(false);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once, at the first focus change after the pages exist, when the header views have
        // been laid out and can be measured.
        if(!isFinishInit && infoPager != null) {
            int actionbarHeight = WindowUtils.getActionBarHeight(this);

            LinearLayout partner_detail_main_ll = (LinearLayout)findViewById(R.id.partner_detail_main_ll);
            int headerHeight = WindowUtils.getMeasureHeightOfView(partner_detail_main_ll);

            if(scrollableLayout != null) {
                // The layout can scroll by the header height minus the action bar height. For
                // example, a 900px header and a 168px action bar allow 732px of scrolling.
                scrollableLayout.setMaxScrollY(headerHeight - actionbarHeight);
            }

            int mainLayoutHeight = partner_detail_main_ll.getMeasuredHeight();

            ImageView partner_detail_top_bg_iv = (ImageView)findViewById(R.id.partner_detail_top_bg_iv);
            // Stretches the background image to the measured height of the main layout, replacing
            // the 16:9 size set in initUI.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mainLayoutHeight);

            partner_detail_top_bg_iv.setLayoutParams(params);

            BasePage mPager = null;
            // The comment page sits at index 2 for a partner and index 3 for an organisation,
            // matching the order used by the fetch methods.
            switch(currentType) {
                case DETAIL_TYPE_PARTNER:
                    mPager = infoPager.get(2);
                    break;

                case DETAIL_TYPE_PARTNER_ORG:
                    mPager = infoPager.get(3);
                    break;
            }

            // Gives the comment page a bottom margin equal to the height of the input bar.
            if((mPager != null) && (mPager instanceof PartnerCommentPage)) {
                ((PartnerCommentPage)mPager).setMarginBottom(partner_sender_container_rl.getHeight());
            }

            isFinishInit = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity, and the item is still passed on to super.
                finish();

                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the three partner pages: video, info and comments. Tab buttons jump to indexes 0 to
     * 2, and the expert tab is hidden.
     */
    private List<BasePage> fetchPartnerInfoPagers() {
        tabButtonList = new ArrayList<Button>();

        Button partner_detail_video_btn = (Button)findViewById(R.id.partner_detail_video_btn);
        partner_detail_video_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                partner_detail_vp.setCurrentItem(0, true);
            }
        });

        Button partner_detail_info_btn = (Button)findViewById(R.id.partner_detail_info_btn);
        partner_detail_info_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                partner_detail_vp.setCurrentItem(1, true);
            }

        });

        Button partner_detail_expert_btn = (Button)findViewById(R.id.partner_detail_expert_btn);
        partner_detail_expert_btn.setVisibility(View.GONE);

        Button partner_detail_comment_btn = (Button)findViewById(R.id.partner_detail_comment_btn);
        partner_detail_comment_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                partner_detail_vp.setCurrentItem(2, true);
            }
        });

        // The list order must match the page indexes used by the click listeners above.
        tabButtonList.add(partner_detail_video_btn);
        tabButtonList.add(partner_detail_info_btn);
        tabButtonList.add(partner_detail_comment_btn);

        PartnerVideoPage partnerVideoPager = new PartnerVideoPage(this, partnerId.toString());

        // The video page can ask to switch to a page by index. Indexes outside infoPager are
        // ignored.
        partnerVideoPager.setOnPartnerCallback(new PartnerBasePage.PartnerCallback() {
            @Override
            public void onPartnerPageChange(int id) {
                if(infoPager != null) {
                    if(id>= 0 && id<infoPager.size()) {
                        partner_detail_vp.setCurrentItem(id, true);
                    }
                }
            }
        });

        // The second argument is 0 here and 1 in the organisation builder.
        PartnerInfoPage2 partnerInfoPage = new PartnerInfoPage2(this, 0, partnerDetailMap);

        partnerCommentsPager = new PartnerCommentPage(this, partnerId.toString());

        List<BasePage> mPartnerSections = new ArrayList<BasePage>();
        mPartnerSections.add(partnerVideoPager);
        mPartnerSections.add(partnerInfoPage);
        mPartnerSections.add(partnerCommentsPager);

        return mPartnerSections;
    }

    /**
     * Builds the four organisation pages: video, expert, info and comments. Tab buttons jump to
     * indexes 0 to 3.
     */
    private List<BasePage> fetchPartnerOrgInfoPagers() {
        tabButtonList = new ArrayList<Button>();

        Button partner_detail_video_btn = (Button)findViewById(R.id.partner_detail_video_btn);
        partner_detail_video_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                partner_detail_vp.setCurrentItem(0, true);
            }
        });

        Button partner_detail_expert_btn = (Button)findViewById(R.id.partner_detail_expert_btn);
        partner_detail_expert_btn.setVisibility(View.VISIBLE);
        partner_detail_expert_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                partner_detail_vp.setCurrentItem(1, true);
            }
        });

        Button partner_detail_info_btn = (Button)findViewById(R.id.partner_detail_info_btn);
        partner_detail_info_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                partner_detail_vp.setCurrentItem(2, true);
            }

        });

        Button partner_detail_comment_btn = (Button)findViewById(R.id.partner_detail_comment_btn);
        partner_detail_comment_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                partner_detail_vp.setCurrentItem(3, true);
            }
        });

        tabButtonList.add(partner_detail_video_btn);
        tabButtonList.add(partner_detail_expert_btn);
        tabButtonList.add(partner_detail_info_btn);
        tabButtonList.add(partner_detail_comment_btn);

        // The expert page receives the organisation's name rather than its id.
        String partnerOrgName = TypeUtil.getString(partnerDetailMap.get("name"), "");

        PartnerVideoPage partnerVideoPager = new PartnerVideoPage(this, partnerId.toString());

        partnerVideoPager.setOnPartnerCallback(new PartnerBasePage.PartnerCallback() {
            @Override
            public void onPartnerPageChange(int id) {
                if(infoPager != null) {
                    if(id>= 0 && id<infoPager.size()) {
                        partner_detail_vp.setCurrentItem(id, true);
                    }
                }
            }
        });

        PartnerExpertPage partnerExpertPager = new PartnerExpertPage(this, partnerOrgName);

        PartnerInfoPage2 partnerInfoPage = new PartnerInfoPage2(this, 1, partnerDetailMap);

        partnerCommentsPager = new PartnerCommentPage(this, partnerId.toString());

        List<BasePage> mPartnerSections = new ArrayList<BasePage>();
        mPartnerSections.add(partnerVideoPager);
        mPartnerSections.add(partnerExpertPager);
        mPartnerSections.add(partnerInfoPage);
        mPartnerSections.add(partnerCommentsPager);

        return mPartnerSections;
    }

    /**
     * 改变关注按钮样式
     * @param isPartnerFollow   是否已经关注
     */
    private void changeFollowButtonStatus(boolean isPartnerFollow) {
        // Besides styling the button, this stores the state in the field, the tag and
        // MyApplication, re-syncs the thanks button from its stored state, and broadcasts. It runs
        // during initUI too, so even opening the screen sends a broadcast.
        Intent updatePartnerFollowIntent = new Intent();

        this.isPartnerFollow = isPartnerFollow;

        Button partner_detail_follow_btn = (Button)findViewById(R.id.partner_detail_follow_btn);

        if(isPartnerFollow) {
            Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_hook2);
            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());

            partner_detail_follow_btn.setText(getString(R.string.remove_partner_follow));
            partner_detail_follow_btn.setTextColor(getResources().getColor(android.R.color.white));
            partner_detail_follow_btn.setBackgroundResource(R.drawable.base_red_btn_pressed);
            partner_detail_follow_btn.setCompoundDrawables(drawableLeft, null, null, null);

            // The follow action carries no extra, while the remove action below carries the
            // partner id under "id".
            updatePartnerFollowIntent.setAction("REFRESH_FOLLOW_PARTNER_ACTION");
        } else {
            Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_plus_red);
            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());

            partner_detail_follow_btn.setText(getString(R.string.partner_detail_like_btn_text));
            partner_detail_follow_btn.setTextColor(getResources().getColor(R.color.default_theme));
            partner_detail_follow_btn.setBackgroundResource(R.drawable.base_red_btn);
            partner_detail_follow_btn.setCompoundDrawables(drawableLeft, null, null, null);

            updatePartnerFollowIntent.setAction("REMOVE_FOLLOW_PARTNER_ACTION");
            updatePartnerFollowIntent.putExtra("id", partnerId.toString());
        }

        // The thanks button is reapplied from the stored like state, which also rewrites that
        // state unchanged.
        boolean isHasLikes = MyApplication.getInstance(this).isPartnerHasLikes(partnerId.toString(), false);
        changeThanksButtonStatus(isHasLikes);

        partner_detail_follow_btn.setTag(isPartnerFollow);

        MyApplication.getInstance(this).setPartnerHasFollow(partnerId.toString(), isPartnerFollow);

        sendBroadcast(updatePartnerFollowIntent);
    }

    /**
     * Styles the thanks button for liked or not liked, keeps the state in the button tag, and
     * stores it in MyApplication under the partner id.
     */
    private void changeThanksButtonStatus(boolean isHasLikes) {
        final Button partner_detail_thanks_btn = (Button)findViewById(R.id.partner_detail_thanks_btn);

        if(isHasLikes) {
            Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_partner_likes_liked);
            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
            partner_detail_thanks_btn.setText(getString(R.string.remove_partner_like));
            partner_detail_thanks_btn.setTextColor(getResources().getColor(android.R.color.white));
            partner_detail_thanks_btn.setBackgroundResource(R.drawable.base_red_stroke_btn);
            partner_detail_thanks_btn.setCompoundDrawables(drawableLeft, null, null, null);
        } else {
            Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_partner_likes_followed);
            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
            partner_detail_thanks_btn.setText(getString(R.string.partner_detail_thanks_btn_text));
            partner_detail_thanks_btn.setTextColor(getResources().getColor(R.color.default_theme));
            partner_detail_thanks_btn.setBackgroundResource(R.drawable.base_red_btn);
            partner_detail_thanks_btn.setCompoundDrawables(drawableLeft, null, null, null);
        }

        partner_detail_thanks_btn.setTag(isHasLikes);

        MyApplication.getInstance(this).setPartnerHasLikes(partnerId.toString(), isHasLikes);
    }

    private void changeThanksTextStatus(int likeCount) {
        View      partner_detail_dot       = findViewById(R.id.partner_detail_dot);
        TextView partner_detail_thanks_count_tv = (TextView)findViewById(R.id.partner_detail_thanks_count_tv);

        // A count of zero or less hides the count and the dot, and is clamped to 0 so the tag and
        // broadcast never carry a negative value; a count above 0 shows them again, the dot only
        // where the header shows an org.
        if(likeCount > 0) {
            partner_detail_thanks_count_tv.setVisibility(View.VISIBLE);
            if(currentType == DETAIL_TYPE_PARTNER && !TextUtils.isEmpty(TypeUtil.getString(partnerDetailMap.get("org"), ""))) {
                partner_detail_dot.setVisibility(View.VISIBLE);
            }
            partner_detail_thanks_count_tv.setText(likeCount + " 感谢");
            partner_detail_thanks_count_tv.setTag(likeCount);
        } else {
            likeCount = 0;
            partner_detail_thanks_count_tv.setVisibility(View.GONE);
            partner_detail_dot.setVisibility(View.GONE);

            partner_detail_thanks_count_tv.setText("0 感谢");
            partner_detail_thanks_count_tv.setTag(0);
        }

        // A count broadcast is sent on every call, including the first one from initUI, carrying
        // the id and the clamped count.
        Intent updateLikeCountIntent = new Intent();
        updateLikeCountIntent.setAction("UPDATE_PARTNER_LIKE_COUNT_ACTION");
        updateLikeCountIntent.putExtra("id", partnerId.toString());
        updateLikeCountIntent.putExtra("likes_count", likeCount);

        sendBroadcast(updateLikeCountIntent);
    }

    /**
     * Dispatches results by request ID. The follow, unfollow and comment requests are handled
     * here, and any other ID is ignored.
     */
    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, Map<String, Object> additionalArgsMap) {
        if("REQUEST_ID_PARTNER_FOLLOW_CREATE".equals(requestID)) {
            // 关注专家

            if(result != null) {
                // Status 0 means success. A missing status reads as -1, which leaves the button
                // unchanged.
                int status = TypeUtil.getInteger(result.get("status"), -1);
                if(status == 0) {
                    changeFollowButtonStatus(true);

                    showToast(getString(R.string.follow_partner_successful));
                }
            }

            // The dialog is dismissed whatever the result, including when the result is null.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else if("REQUEST_ID_PARTNER_FOLLOW_REMOVE".equals(requestID)) {
            // 取消关注

            if(result != null) {
                int status = TypeUtil.getInteger(result.get("status"), -1);
                if(status == 0) {
                    changeFollowButtonStatus(false);

                    showToast(getString(R.string.remove_partner_successful));
                }
            }

            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else if("REQUEST_ID_PARTNER_COMMENT_CREATE".equals(requestID)) {
            // Defaults that make a null result behave as a failure with an empty message.
            int status = -1;
            String message = "";
            if(result != null) {
                status = TypeUtil.getInteger(result.get("status"), -1);
                message = TypeUtil.getString(result.get("message"), "");
            }

            boolean isCommentSuccessful = false;

            if(status == 0) {
                // When status is 0, result is non-null, because status only leaves -1 when it is
                // read from result.
                Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                if(resultMap != null) {
                    Map<String, Object> commentMap = TypeUtil.getMap(resultMap.get("partner_comment"));
                    if(commentMap != null) {
                        // The new comment goes in at index 0, at the top of the comment list.
                        partnerCommentsPager.addCommentToList(0, commentMap);

                        isCommentSuccessful = true;
                    }
                }
            } else {
                // A non-zero status shows the server's message, and the generic failure toast
                // below follows it.
                showToast(message);
            }

            if(isCommentSuccessful) {
                showToast("评论成功");

                EditText partner_sender_input_et = (EditText)findViewById(R.id.partner_sender_input_et);
                // On success the input is cleared and loses focus, the keyboard is hidden, and
                // sending stays disabled until the watcher re-enables it.
                partner_sender_input_et.setText(null);
                partner_sender_input_et.clearFocus();

                inputMethodManager.hideSoftInputFromWindow(partner_sender_input_et.getWindowToken(), 0);

                Button partner_sender_send_message_btn = (Button)findViewById(R.id.partner_sender_send_message_btn);
                partner_sender_send_message_btn.setEnabled(false);
            } else {
                showToast("评论失败，请重试");
            }

            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Builds and opens the share sheet. The text has the name and position on one line, the org on
     * the next, then the view label, the share link and a newline.
     */
    private void showShare() {
        String head_photo_thumbnail_uri = TypeUtil.getString(partnerDetailMap.get("head_photo_thumbnail_uri"), "");
        String head_photo_uri           = TypeUtil.getString(partnerDetailMap.get("head_photo_uri"), "");
        String partnerName         = TypeUtil.getString(partnerDetailMap.get("name"), "");
        String partnerPosition     = TypeUtil.getString(partnerDetailMap.get("position"), "");
        String partnerOrg          = TypeUtil.getString(partnerDetailMap.get("org"), "");

        StringBuffer shareTextSB = new StringBuffer();

        shareTextSB.append(partnerName+" "+partnerPosition+"\n"+partnerOrg);
        shareTextSB.append("\n点击查看：" + SHARE_PARTNER_URL+partnerId+"\n");

        StringBuffer titleSB = new StringBuffer();
        // The title is the app name and " | ", then "name-org" for a partner or just the name for
        // an organisation.
        titleSB.append(getString(R.string.app_name) + " | ");

        switch(currentType) {
            case DETAIL_TYPE_PARTNER:
                titleSB.append(partnerName + "-" + partnerOrg);
                break;

            case DETAIL_TYPE_PARTNER_ORG:
                titleSB.append(partnerName);
                break;
        }

        OnekeyShare oks = new OnekeyShare();

        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 标题
        oks.setTitle(titleSB.toString());

        // 标题链接
        oks.setTitleUrl(SHARE_PARTNER_URL+partnerId);

        // 分享文本
        oks.setText(shareTextSB.toString());

        // 图片网络地址，优先使用原图
        if(!TextUtils.isEmpty(head_photo_uri)) {
            oks.setImageUrl(head_photo_uri);
        } else {
            oks.setImageUrl(head_photo_thumbnail_uri);
        }

        // 分享链接
        oks.setUrl(SHARE_PARTNER_URL+partnerId);

        // 分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));

        // 分享此内容的网站地址
        oks.setSiteUrl(SHARE_PARTNER_URL+partnerId);

        // 启动分享GUI
        oks.show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes only the first PartnerVideoPage found in infoPager.
        if(requestCode == REQUEST_UPDATE_LIST && resultCode == RESULT_UPDATE_LIST) {
            if(infoPager != null) {
                for(int i=0;i<infoPager.size();i++) {
                    BasePage mPager = infoPager.get(i);
                    if(mPager != null && (mPager instanceof PartnerVideoPage)) {
                        ((PartnerVideoPage)mPager).refreshVideoList();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Height for the pager: the screen height minus the status bar, the action bar and the
     * measured tab strip, plus 7px.
     */
    private int caculateMinContentLayoutHeight() {
        int statusBarHeight = WindowUtils.getStatusBarHeight(this);
        int actionBarHeight = WindowUtils.getActionBarHeight(this);

        int stickyHeaderViewHeight = 0;

        View tabs = findViewById(R.id.partner_detail_tab_rl);
        if(tabs != null) {
            stickyHeaderViewHeight = WindowUtils.getMeasureHeightOfView(tabs);
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        int screenHeight = outMetrics.heightPixels;

        // For example, 1920 - 72 - 168 - 144 + 7 = 1543px.
        return screenHeight - statusBarHeight - actionBarHeight - stickyHeaderViewHeight + 7;
    }

}
