/*
 * Drawer fragment that shows the logged-on user in a header and a fixed set of section rows, and
 * reports a tapped row to the host activity by the row's view id. The host must implement
 * NavigationDrawerCallbacks (cast in onAttach) and must call setUp before onActivityCreated,
 * because that callback already selects the home row. That selection needs mDrawerLayout and
 * mFragmentContainerView. The header is refreshed in onResume and after a logon result. Other code
 * can drive the selection through the Handler returned by getHandler.
 */
package cn.bratatro.drabevia.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.activity.LogonAndRegisterActivity;
import cn.bratatro.drabevia.activity.UserSettingActivity;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Map;

/**
 * The navigation drawer of HomeActivity: a header with the logged-on user, and the app's sections.
 * A section is reported to the host by its row's view id (R.id.drawer_menu_*_container_rl).
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Handler message: select the row whose view id is in obj, and report it.
     */
    private static final int MSG_SELECT_ITEM = 0;
    /**
     * Handler message: clear the selected style of every row.
     */
    private static final int MSG_CLEAR_SELECTION = 1;

    /**
     * The only rows that get a click listener and a selected style; a row added to the layout but
     * not listed here is neither clickable nor highlighted. The array order is never reported,
     * because the callback receives the id itself.
     */
    private static final int[] MENU_ITEM_IDS = {
            R.id.drawer_menu_home_page_container_rl,
            R.id.drawer_menu_partner_container_rl,
            R.id.drawer_menu_ks_circle_container_rl,
            R.id.drawer_menu_individual_center_container_rl,
            R.id.drawer_menu_about_us_container_rl,
            R.id.drawer_menu_system_setting_container_rl
    };

    /**
     * The host activity; a host that does not implement the interface fails with
     * ClassCastException when the fragment attaches.
     */
    private NavigationDrawerCallbacks mCallbacks;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer view that selectItem closes; it stays null until setUp runs.
     */
    private View mFragmentContainerView;

    /**
     * Kept so that setSelectedItem can look up the rows long after onCreateView has returned.
     */
    private View fragmentView;
    private ImageView drawer_user_head_iv;
    private TextView drawer_user_name_tv;

    /**
     * Built without a Looper, so it runs on the thread that constructs the fragment. It only
     * reacts to the two MSG_ codes; any other what value is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SELECT_ITEM:
                    // obj must be an Integer view id; any other type throws ClassCastException,
                    // and null fails when it is unboxed.
                    selectItem((Integer) msg.obj);
                    break;
                case MSG_CLEAR_SELECTION:
                    // 0 matches no row id, so every row loses its selected style; the drawer stays
                    // as it is and the host is not told.
                    setSelectedItem(0);
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails here, at attach time, if the host does not implement NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the drawer toggle handle the action bar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        drawer_user_head_iv = (ImageView) fragmentView.findViewById(R.id.drawer_user_head_iv);
        drawer_user_name_tv = (TextView) fragmentView.findViewById(R.id.drawer_user_name_tv);
        fragmentView.findViewById(R.id.drawer_user_container_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserScreen();
            }
        });

        View.OnClickListener menuItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked row's own id is what the host receives, so one listener serves every
                // row.
                selectItem(v.getId());
            }
        };
        for (int menuItemId : MENU_ITEM_IDS) {
            fragmentView.findViewById(menuItemId).setOnClickListener(menuItemClickListener);
        }
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host has finished onCreate (toolbar and setUp), so the first section can be shown.
        selectItem(R.id.drawer_menu_home_page_container_rl);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on every resume, so a logon or logoff made on another screen shows in the header
        // when the user returns.
        refreshUserInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a logon that reports UPDATE_DATA refreshes the header here; any other result leaves
        // it to the next onResume.
        if (requestCode == HomeActivity.REQUEST_CODE_LOGON && resultCode == LogonFragment.UPDATE_DATA) {
            refreshUserInfo();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button and opens or closes the drawer; every other menu
        // item goes on to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hooks the drawer to the host's action bar.
     *
     * @param fragmentId   the id of this fragment in the host's layout
     * @param drawerLayout the DrawerLayout holding it
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looked up in the activity's layout, not the fragment's, because the drawer container
        // belongs to the host.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // The host must be an AppCompatActivity with a support action bar already set, otherwise
        // this cast or the next call fails.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // As a drawer listener, the toggle's icon follows the drawer as it slides open and shut.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Syncs the toggle icon once the layout has restored the drawer state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /**
     * The handler accepts MSG_SELECT_ITEM with an Integer view id in obj, and MSG_CLEAR_SELECTION.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Marks the row selected, closes the drawer and tells the host.
     */
    private void selectItem(int viewId) {
        // The order is: highlight the row, close the drawer, then report the row. The host
        // therefore handles the choice with the drawer already closing.
        setSelectedItem(viewId);
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerItemSelected(viewId);
    }

    /**
     * Gives the row with this id the selected style and clears it from the others (0 clears all).
     */
    private void setSelectedItem(int viewId) {
        for (int menuItemId : MENU_ITEM_IDS) {
            // Each listed row is compared with viewId, so exactly one row ends up selected, or
            // none for an id that is not listed, such as 0.
            fragmentView.findViewById(menuItemId).setSelected(menuItemId == viewId);
        }
    }

    /**
     * The logged-on user, or null when logged off.
     */
    private Map<String, Object> getLogonUser() {
        MyApplication application = MyApplication.getInstance(getActivity());
        // isLogon decides; the user map is only read when it is true, and callers treat null as
        // logged off.
        return application.isLogon() ? application.getLogonUser() : null;
    }

    /**
     * The header: head photo and nickname of the logged-on user, or the default head and the
     * logon prompt.
     */
    private void refreshUserInfo() {
        Map<String, Object> logonUser = getLogonUser();
        String headPhotoUri = null;
        if (logonUser != null) {
            // Thumbnail first, then the full photo.
            headPhotoUri = TypeUtil.getString(logonUser.get("head_photo_thumbnail_uri"), null);
            // Fallback order: thumbnail, then the full photo, then below the bundled default head
            // when both are empty.
            if (TextUtils.isEmpty(headPhotoUri)) {
                headPhotoUri = TypeUtil.getString(logonUser.get("head_photo_uri"), null);
            }
            String nickName = TypeUtil.getString(logonUser.get("nickname"), null);
            if (TextUtils.isEmpty(nickName)) {
                nickName = getString(R.string.default_user_name);
            }
            // An empty nickname shows the default user name instead of a blank header.
            drawer_user_name_tv.setText(nickName);
        } else {
            drawer_user_name_tv.setText(getString(R.string.drawer_user_logon_or_register));
        }
        if (TextUtils.isEmpty(headPhotoUri)) {
            headPhotoUri = "drawable://" + R.drawable.default_user_head_phote;
        }
        // Cached in memory and on disk; an empty uri or a failed load shows the default head.
        // EXACTLY scales the decoded image to the view's size.
        ImageLoader.getInstance().displayImage(
                headPhotoUri,
                drawer_user_head_iv,
                new DisplayImageOptions.Builder()
                        .cacheOnDisc()
                        .cacheInMemory()
                        .showImageForEmptyUri(R.drawable.default_user_head_phote)
                        .showImageOnFail(R.drawable.default_user_head_phote)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .build(),
                new DefaultImageLoadingListener(getActivity(), drawer_user_head_iv));
    }

    /**
     * The header's tap: the user's settings when logged on, else the logon screen.
     */
    private void openUserScreen() {
        // Logon is checked at tap time, not from the state the header shows, so a header that is
        // out of date still opens the right screen.
        if (getLogonUser() != null) {
            startActivity(new Intent(getActivity(), UserSettingActivity.class));
        } else {
            // Started from the fragment so that its onActivityResult sees the logon result.
            startActivityForResult(new Intent(getActivity(), LogonAndRegisterActivity.class),
                    HomeActivity.REQUEST_CODE_LOGON);
        }
    }

    /**
     * Implemented by the host activity.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * @param position the view id of the chosen row (R.id.drawer_menu_*_container_rl)
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
