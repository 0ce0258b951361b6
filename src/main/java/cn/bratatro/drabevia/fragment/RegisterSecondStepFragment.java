/*
 * Second step of registration: it collects a nickname, a password and an optional cropped head
 * photo, then posts them to /user/register together with the phone number passed in through
 * setMobilePhoneNumber. Tapping the avatar runs toggleUserHeaderAnimation, which slides out the
 * camera, gallery and photo-confirm options, and sets currentStep. onBackPressed reads currentStep
 * to either close that picker or go back to the first step fragment. A photo takes two trips
 * through onActivityResult: capture or pick, then crop. The cropped image is saved to TEMP_PATH
 * and its path kept in userHeadPhotoPath for the request. Text watchers keep the confirm button
 * enabled only while both fields hold text, and onResponseAsyncTaskRender stores the returned user
 * and finishes the activity when status is 0.
 */
package cn.bratatro.drabevia.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.FileUtil;
import cn.bratatro.common.util.ImageUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.LogonAndRegisterActivity;
import cn.bratatro.drabevia.util.EditTextUtil;
import cn.bratatro.drabevia.util.NetworkUtil;
import cn.bratatro.drabevia.util.UserImageUtil;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * #FileName : RegisterSecondStepFragment.java
 * #Description : 用户注册第二步
 */
public class RegisterSecondStepFragment extends BaseFragment {

    /* TAG */
    private static final String TAG = "JNSTesting";
    /* View */
    private View rootView;
    private EditText user_username_et;
    private EditText user_password_et;
    private ImageView user_icon_iv;
    private RelativeLayout user_icon_from_camera_container_rl;
    private RelativeLayout user_icon_from_gallery_container_rl;
    private Button user_confirm_btn;
    private RelativeLayout user_photo_confirm_container_rl;
    private Button user_set_photo_confirm_btn;
    private LinearLayout register_input_and_confirm_container_ll;

    /* 当前注册用户的电话号码 */
    private String mobilePhoneNumber;
    /**
     * Shown when the register request is sent, and cancelled in onResponseAsyncTaskRender whenever
     * a render for that request ID arrives.
     */
    private ProgressDialog dialog;
    /* 注册成功后返回给Activity的结果码 */
    private static final int UPDATE_DATA = 100;

    /* 动画效果所用的变量 */
    private boolean isShowSelectedIcon;
    /**
     * Screen Y of the input-and-confirm container as read at the end of initUI; the closing
     * animation uses it as that container's final translationY.
     */
    private int locationY;

    /* Fragment切换控制 */
    private static final int REQUEST_STEP_ONE = 11;
    /**
     * The step constants double as picker state: ONE means the photo options are hidden and TWO
     * means they are shown, and onBackPressed branches on currentStep.
     */
    private static final int REQUEST_STEP_TWO = 12;
    private int currentStep = REQUEST_STEP_ONE;

    // 存储拍照的照片路径
    private String TEMP_PATH;
    /** request Code */
    private static final int REQUESTCODE_TAKE_PHOTO = 1; // 拍照
    private static final int REQUESTCODE_PICK_PHOTO = 2; // 相册
    /**
     * Camera and gallery results are both forwarded to the crop screen under this code, so the
     * crop branch of onActivityResult handles every finished photo.
     */
    private static final int REQUESTCODE_CROP_PHOTO = 3; // 裁剪图片
    /** 已选中的用户头像路径 */
    private String userHeadPhotoPath;

    // 当前Button的状态
    private boolean isConfirmBtnEnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_second_step_register, container, false);
        // 设置拍照的图像路径
        TEMP_PATH = FileUtil.getCacheDir(getAttachActivity(), "UserHeadCache").getPath()
                + "/temp_user_register_head_img.jpg";

        // init must run after inflation, since initUI looks every widget up from rootView.
        init();

        return rootView;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	
    	// Page start and page end use the same page name in onStart and onPause, so the analytics
    	// agent can pair them to time this screen.
    	MobclickAgent.onPageStart("注册填写用户信息");
    }

    @Override
    public void onPause() {
    	super.onPause();
    	
    	MobclickAgent.onPageEnd("注册填写用户信息");
        Log.i("zsl", "RegisterThirdStepFragment : onPause");
    }

    /**
     * 初始化
     */
    private void init() {

        // The dialog is built before the listeners so that it exists by the time the confirm
        // button can be clicked.
        initProgressDialog();
        initUI();

    }

    /**
     * 初始化ProgressDialog
     */
    private void initProgressDialog() {
        dialog = new ProgressDialog(getAttachActivity());
        dialog.setMessage(getString(R.string.user_register_logoning_progress_message));
        dialog.setIndeterminate(false);
        // Back can dismiss the dialog, and the empty cancel listener means nothing else reacts
        // when it does.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
    }

    /**
     * 初始化UI控件
     */
    private void initUI() {
        user_icon_iv = (ImageView) rootView.findViewById(R.id.register_user_icon_iv);
        user_icon_from_camera_container_rl = (RelativeLayout) rootView
                .findViewById(R.id.register_user_icon_from_camera_container_rl);
        user_icon_from_gallery_container_rl = (RelativeLayout) rootView
                .findViewById(R.id.register_user_icon_from_gallery_container_rl);
        user_username_et = (EditText) rootView.findViewById(R.id.register_username_et);
        user_password_et = (EditText) rootView.findViewById(R.id.register_password_et);
        user_confirm_btn = (Button) rootView.findViewById(R.id.register_confirm_btn);
        user_set_photo_confirm_btn = (Button) rootView.findViewById(R.id.register_set_photo_confirm_btn);
        register_input_and_confirm_container_ll = (LinearLayout) rootView
                .findViewById(R.id.register_input_and_confirm_container_ll);
        user_photo_confirm_container_rl = (RelativeLayout) rootView
                .findViewById(R.id.user_photo_confirm_container_rl);
        // A focusable hidden field that can take focus away from the two inputs, so the soft
        // keyboard does not pop up on them.
        final EditText user_hide_cursor_et = (EditText) rootView.findViewById(R.id.second_step_register_hide_cursor_et);

        // 点击用户头像事件
        user_icon_iv.setTag(false); // 选中状态
        user_icon_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the picker is closed, so repeated taps on an open picker do not
                // replay the opening animation.
                if (!isShowSelectedIcon) {
                    // 点击让动画播放
                    isShowSelectedIcon = true;
                    // 同时隐藏软键盘
                    hideKeyboard();
                    toggleUserHeaderAnimation(isShowSelectedIcon);
                    // Moving to TWO makes the next back press close the picker instead of leaving
                    // the screen.
                    currentStep = REQUEST_STEP_TWO;
                }
            }
        });

        // 清除输入框焦点
        user_username_et.clearFocus();
        user_password_et.clearFocus();

        // 确认头像，收起头像选项
        user_set_photo_confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the avatar tap: it closes the picker only when the picker is open, and
                // returns currentStep to ONE.
                if (isShowSelectedIcon) {
                    isShowSelectedIcon = false;
                    toggleUserHeaderAnimation(isShowSelectedIcon);
                    currentStep = REQUEST_STEP_ONE;
                }
            }
        });

        // 从摄像头获取头像,点击事件
        user_icon_from_camera_container_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera writes its full-size image to TEMP_PATH, and onActivityResult later
                // reads that same file for cropping.
                Intent intent = UserImageUtil.getStartCameraIntent(TEMP_PATH);
                startActivityForResult(intent, REQUESTCODE_TAKE_PHOTO);
            }
        });
        // 从相册获取头像，点击事件
        user_icon_from_gallery_container_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery result carries a content URI in its Intent, and that URI becomes the
                // crop source.
                Intent intent = UserImageUtil.getStartGalleryIntent();
                startActivityForResult(intent, REQUESTCODE_PICK_PHOTO);
            }
        });

        // 注册并完成按钮事件
        user_confirm_btn.setEnabled(false);
        user_confirm_btn.setFocusable(false);
        user_confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, a click only shows a centred toast and sends nothing.
                if (!NetworkUtil.isNetworkAvaliable(getAttachActivity())) {
                    Toast toast = Toast.makeText(getAttachActivity(),
                            getString(R.string.user_register_offline), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Both values are trimmed, so leading and trailing spaces are neither
                    // validated nor sent.
                    String userName = user_username_et.getText().toString().trim();
                    String password = user_password_et.getText().toString().trim();

                    // 用户名规则
                    boolean isUserNameValid = isValidUserName(userName);
                    // 密码规则
                    if (isUserNameValid) {
                        // The password is checked only after the name passes, so each click shows
                        // at most one error toast.
                        boolean isPasswordValid = isValidPassword(password);
                        // If mobilePhoneNumber is null the click ends here with no message, so the
                        // owner has to call setMobilePhoneNumber before this screen is used.
                        if (isPasswordValid && isUserNameValid && isPasswordValid && mobilePhoneNumber != null) {
                            // 打开进度条
                            if (dialog != null && !dialog.isShowing()) {
                                dialog.show();
                            }
                            Log.i("result", mobilePhoneNumber + "--" + userName);

                            CommonRequest registerRequest = new CommonRequest();
                            registerRequest.setRequestApiName("/user/register");
                            registerRequest.setRequestID("REQUEST_ID_USER_REGISTER");
                            registerRequest.addRequestParam("mobile", mobilePhoneNumber);
                            registerRequest.addRequestParam("nickname", userName);
                            registerRequest.addRequestParam("password", password);

                            // userHeadPhotoPath is set only after a crop has been saved, so
                            // without one the request carries no photo parameter.
                            if (!TextUtils.isEmpty(userHeadPhotoPath)) {
                                registerRequest.addRequestParam("head_photo_file", userHeadPhotoPath);
                            }

                            // onResponseAsyncTaskRender filters on the same
                            // REQUEST_ID_USER_REGISTER string, so the two strings must stay
                            // identical.
                            addRequestAsyncTask(getView(), registerRequest, false);
                        }
                    }
                }
            }
        });

        // 用户名输入框事件监听
        user_username_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        user_username_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 限制输入的字数
                final long maxLength = 14;
                // Caps the nickname at 14 through the shared helper; afterTextChanged then
                // re-evaluates the confirm button.
                EditTextUtil.doInputLimit(user_username_et, maxLength);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setConfirmBtnAbility();
            }
        });

        // 密码输入框事件监听
        user_password_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        user_password_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 限制输入的字数
                final int maxLength = 16;
                // 16 is the same upper bound that isValidPassword enforces on click.
                EditTextUtil.doInputLimit(user_password_et, maxLength);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setConfirmBtnAbility();
            }
        });

        // 设置压根不需要获取焦点的EditText获取焦点以隐藏键盘
        user_hide_cursor_et.setFocusable(true);
        user_hide_cursor_et.setFocusableInTouchMode(true);

        // 获取父容器的距离
        int[] location = new int[2];
        // Read once while the view is being built; toggleUserHeaderAnimation uses the stored value
        // as the container's resting translationY when closing.
        register_input_and_confirm_container_ll.getLocationOnScreen(location);
        locationY = location[1];
    }

    /**
     * 动画效果
     */
    private void toggleUserHeaderAnimation(boolean isShownUserHeader) {
        // Every start and end value defaults to 0, so each branch sets only the ends that differ:
        // opening moves the options from 0 out to their offsets, and closing moves them back to 0.
        float fromCameraTranslationYValue = 0;
        float toCameraTranslationYValue = 0;
        float fromGalleryTranslationYValue = 0;
        float toGalleryTranslationYValue = 0;
        float fromTranslationYValue = 0;
        float toTranslationYValue = 0;
        float fromAlphaValue = 0;
        float toAlphaValue = 0;
        float fromPhotoConfirmTranslationYValue = 0;
        float toPhotoConfirmTranslationYValue = 0;

        List<PropertyValuesHolder> cemeraHolder = new ArrayList<PropertyValuesHolder>();
        List<PropertyValuesHolder> galleryHolder = new ArrayList<PropertyValuesHolder>();
        List<PropertyValuesHolder> confirmHolder = new ArrayList<PropertyValuesHolder>();
        List<PropertyValuesHolder> photoConfirmHolder = new ArrayList<PropertyValuesHolder>();
        Map<View, List<PropertyValuesHolder>> animatorMap = new HashMap<View, List<PropertyValuesHolder>>();

        AnimatorListenerAdapter adapter = null;

        DisplayMetrics outMetrics = new DisplayMetrics();
        getAttachActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // Worked example at heightPixels 1920: yDistance is 480. Opening moves camera to 480,
        // gallery to 960, photo confirm to 1440, and the input container from 120 to 1920. Closing
        // reverses the options and moves the input container from 3840 to locationY.
        int yDistance = outMetrics.heightPixels / 4;

        if (isShownUserHeader) {
            // 从隐藏到准备展示
            fromTranslationYValue = yDistance / 4;
            toTranslationYValue = yDistance * 4;

            toCameraTranslationYValue = yDistance * 1;
            toGalleryTranslationYValue = yDistance * 2;
            toPhotoConfirmTranslationYValue = yDistance * 3;

            fromAlphaValue = 0.0f;
            toAlphaValue = 1.0f;

            // The options become visible as the animation starts, so their fade-in from alpha 0
            // can be seen.
            adapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    user_icon_from_camera_container_rl.setVisibility(View.VISIBLE);
                    user_icon_from_gallery_container_rl.setVisibility(View.VISIBLE);
                    user_photo_confirm_container_rl.setVisibility(View.VISIBLE);
                }
            };

        } else { // 从展示到不展示
            fromTranslationYValue = yDistance * 8;
            toTranslationYValue = locationY;

            fromCameraTranslationYValue = yDistance * 1;
            fromGalleryTranslationYValue = yDistance * 2;
            fromPhotoConfirmTranslationYValue = yDistance * 3;

            fromAlphaValue = 1.0f;
            toAlphaValue = 0.0f;

            // The options stay visible while they fade out and are set INVISIBLE at the end, so
            // hidden options stop receiving clicks.
            adapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    user_icon_from_camera_container_rl.setVisibility(View.VISIBLE);
                    user_icon_from_gallery_container_rl.setVisibility(View.VISIBLE);
                    user_photo_confirm_container_rl.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    user_icon_from_camera_container_rl.setVisibility(View.INVISIBLE);
                    user_icon_from_gallery_container_rl.setVisibility(View.INVISIBLE);
                    user_photo_confirm_container_rl.setVisibility(View.INVISIBLE);
                }
            };
        }

        cemeraHolder.clear();
        cemeraHolder.add(PropertyValuesHolder.ofFloat("translationY", fromCameraTranslationYValue, toCameraTranslationYValue));
        cemeraHolder.add(PropertyValuesHolder.ofFloat("alpha", fromAlphaValue, toAlphaValue));
        animatorMap.put(user_icon_from_camera_container_rl, cemeraHolder);

        galleryHolder.clear();
        galleryHolder.add(PropertyValuesHolder.ofFloat("translationY", fromGalleryTranslationYValue, toGalleryTranslationYValue));
        galleryHolder.add(PropertyValuesHolder.ofFloat("alpha", fromAlphaValue, toAlphaValue));
        animatorMap.put(user_icon_from_gallery_container_rl, galleryHolder);

        confirmHolder.clear();
        // The input-and-confirm container only slides; with no alpha holder it stays fully opaque.
        confirmHolder.add(PropertyValuesHolder.ofFloat("translationY", fromTranslationYValue, toTranslationYValue));
        animatorMap.put(register_input_and_confirm_container_ll, confirmHolder);

        // 确认按钮所在容器的
        photoConfirmHolder.clear();
        // The photo-confirm container also animates translationY only; its visibility is handled
        // by the listener alone.
        photoConfirmHolder.add(PropertyValuesHolder.ofFloat("translationY", fromPhotoConfirmTranslationYValue,
                toPhotoConfirmTranslationYValue));
        animatorMap.put(user_photo_confirm_container_rl, photoConfirmHolder);

        showPropertyAnimtor(animatorMap, adapter);

    }

    /**
     * 开始动画
     *
     * @param animatorParams
     * @param adapter
     */
    private void showPropertyAnimtor(Map<View, List<PropertyValuesHolder>> animatorParams,
                                     AnimatorListenerAdapter adapter) {
        // A null map starts nothing, and the listener is never attached.
        if (animatorParams != null) {
            List<ObjectAnimator> animatorList = new ArrayList<ObjectAnimator>();

            for (View target : animatorParams.keySet()) {
                for (PropertyValuesHolder holder : animatorParams.get(target)) {
                    // One ObjectAnimator is made per holder. Camera and gallery yield two each
                    // (translationY and alpha) and the other two views one each, which makes six
                    // animators.
                    ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, holder);
                    animatorList.add(animator);
                }
            }
            ObjectAnimator[] animators = new ObjectAnimator[animatorList.size()];
            ObjectAnimator[] animators1 = animatorList.toArray(animators);

            AnimatorSet set = new AnimatorSet();
            set.addListener(adapter);
            // playTogether makes the HashMap iteration order irrelevant: all animators run in
            // parallel for 600 ms, and the set's listener sees one start and one end.
            set.playTogether(animators1);
            set.setDuration(600);
            set.start();
        }
    }

    /**
     * 判断是否为有效的用户名
     *
     * @param userName 用户名
     * @return true 有效 false 无效
     */
    public boolean isValidUserName(String userName) {
        boolean isValid = true;
        boolean isUserName = false;

        // A name passes if it fits either Validator's nickname rule or its phone number rule.
        if (Validator.isUserName(userName) || Validator.isMobilePhoneNumber(userName)) {
            isUserName = true;
        }

        // Emptiness is tested first, so an empty name gets the empty message rather than the
        // format error.
        if (TextUtils.isEmpty(userName)) {
            isValid = false;
            showToast(getString(R.string.user_register_nick_name_is_empty_error));
        } else if (!isUserName) {
            isValid = false;
            showToast(getString(R.string.user_register_nickname_format_error));
        }
        return isValid;
    }

    /**
     * 判断是否为有效的密码
     *
     * @param password 密码
     * @return true 有效 false 无效
     */
    public boolean isValidPassword(String password) {
        boolean isValid = true;
        boolean isPasswordTooShort = false;
        boolean isPasswordTooLong = false;

        // Length is measured on the trimmed text. For example, "abc" is too short (3 < 6), 17
        // characters is too long, and 6 to 16 characters go on to Validator.isPassword.
        if (password.length() < 6) {
            isPasswordTooShort = true;
        }

        if (password.length() > 16) {
            isPasswordTooLong = true;
        }

        // The order of checks decides the toast: empty, then short, then long, then format.
        // Without the empty check first, an empty password would land in the too-short branch.
        if (TextUtils.isEmpty(password)) {
            isValid = false;
            showToast(getString(R.string.user_register_password_is_empty_error));
        } else if (isPasswordTooShort) {
            isValid = false;
            showToast(getString(R.string.user_register_password_short_input_error));
        } else if (isPasswordTooLong) {
            isValid = false;
            showToast(getString(R.string.user_register_password_long_input_error));
        } else if (!Validator.isPassword(password)) {
            isValid = false;
            showToast(getString(R.string.user_logon_password_format_error));
        }
        return isValid;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    /**
     * Called by the owner with the number from the previous step; the confirm click refuses to
     * register while it is null.
     */
    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    private void setConfirmBtnAbility() {
        String userName = user_username_et.getText().toString().trim();
        String password = user_password_et.getText().toString().trim();

        // Only presence is checked here and the content rules run on click, so an enabled button
        // can still refuse with a toast.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            isConfirmBtnEnable = true;
        } else {
            isConfirmBtnEnable = false;
        }

        // The button update runs 100 ms later on a Handler for the calling thread and reads the
        // field at that moment, so the latest edit within the delay wins.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                user_confirm_btn.setClickable(isConfirmBtnEnable);
                user_confirm_btn.setEnabled(isConfirmBtnEnable);
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        // At step ONE the screen clears nickname, password and avatar, then hands control back to
        // the first step fragment.
        if (currentStep == REQUEST_STEP_ONE) {
            // Focus listeners are removed before text and focus are cleared; the text watchers
            // stay attached.
            user_username_et.setOnFocusChangeListener(null);
            user_password_et.setOnFocusChangeListener(null);

            // Clearing the text still fires the text watchers, which disables the confirm button
            // for the next visit.
            user_username_et.setText("");
            user_username_et.clearFocus();
            user_password_et.setText("");
            user_password_et.clearFocus();
            user_icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_logon_and_register));
            // Casts the host to LogonAndRegisterActivity, so this screen has to live in that
            // activity.
            RegisterFirstStepFragment mFirstStepRegisterFragment = ((LogonAndRegisterActivity) getAttachActivity())
                    .getFirstStepRegisterFragment();
            // The first step fragment performs the swap, with this fragment passed as the one
            // being left.
            mFirstStepRegisterFragment.performFragmentChange(this, mFirstStepRegisterFragment);
        } else if (currentStep == REQUEST_STEP_TWO) {
            // 头像选项 删除对应的动画以及复原对应状态

            // 同时也回到原始状态
            // Resetting the flag first makes the animation close the picker; with the step, it lets
            // the next icon tap reopen the picker and the next back press leave the screen.
            isShowSelectedIcon = false;
            toggleUserHeaderAnimation(isShowSelectedIcon);
            currentStep = REQUEST_STEP_ONE;
        }
    }

    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, View fragmentView) {
        // Responses for other request IDs are ignored here, and the dialog is left alone for them.
        if ("REQUEST_ID_USER_REGISTER".equals(requestID)) {
            if (result != null) {
                // Status is read with -1 as the fallback argument, and any value other than 0,
                // including that fallback, takes the failure branch.
                int status = TypeUtil.getInteger(result.get("status"), -1);
                Log.i("result", status + "");
                switch (status) {
                    case 0:
                        // 成功
                        Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));

                        // A success without a result map or a user map shows nothing and keeps the
                        // screen open; only the dialog is closed.
                        if (resultMap != null) {
                            Map<String, Object> user = TypeUtil.getMap(resultMap.get("user"));
                            Log.i("result", String.valueOf(user));
                            if (user != null) {
                                // The user is handed to the application object before the logon
                                // fragment is notified and the activity finishes with result code
                                // 100.
                                MyApplication.getInstance(getAttachActivity()).setLogonUser(user);
                                ((LogonAndRegisterActivity) getAttachActivity()).getLogonFragment().notifyLogon();
                                user_icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_logon_and_register));
                                // 回到主界面
                                getAttachActivity().setResult(UPDATE_DATA);
                                getAttachActivity().finish();

                                // 注册成功
                                showToast(getString(R.string.user_register_success));
                            }
                        }

                        break;
                    default:
                        // 失败
                        showToast(getString(R.string.user_register_nickname_occupy_error));
                        break;
                }
            }
            // Runs even when result is null, so a failed call still hides the progress dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (requestCode == REQUESTCODE_TAKE_PHOTO) {
                // 拍照
                if (resultCode == Activity.RESULT_OK) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2; // width，hight设为原来的二分一
                    options.inTempStorage = new byte[5 * 1024 * 1024];
                    System.gc();

                    // The camera wrote to TEMP_PATH, so that file's URI is the crop source.
                    File picture = new File(TEMP_PATH);
                    Intent intent = UserImageUtil.getStartPhotoZoomIntent(getAttachActivity(), Uri.fromFile(picture));
                    startActivityForResult(intent, REQUESTCODE_CROP_PHOTO);
                }

            } else if (requestCode == REQUESTCODE_PICK_PHOTO) {
                // 读取相册图片
                if (resultCode == Activity.RESULT_OK) {

                    Log.d(TAG, " 相册：onActivityResult:" + requestCode + ",uri:" + data.getData());

                    // Gallery results are cropped straight from the returned content URI, with no
                    // copy made first.
                    Intent intent = UserImageUtil.getStartPhotoZoomIntent(getAttachActivity(), data.getData());
                    startActivityForResult(intent, REQUESTCODE_CROP_PHOTO);

                }
            } else if (requestCode == REQUESTCODE_CROP_PHOTO) {
                // 图片裁剪完毕，返回数据为 data
                Log.i(TAG, "TEMP_PATH = " + TEMP_PATH);

                // 取得裁剪后的图片做显示
                Bundle extras = data.getExtras();
                // The cropped image comes back as a Bitmap under the "data" extra; if the extras
                // or the bitmap are missing, the current avatar and path stay as they were.
                if (null != extras) {
                    Bitmap photo = extras.getParcelable("data");
                    if (null != photo) {
                        // 保存裁剪后的头像图片到当前Cache
                        File photoFile = new File(TEMP_PATH);
                        // Saving overwrites the camera's file at TEMP_PATH, so that one cache file
                        // holds whichever photo was cropped last.
                        boolean isSaved = ImageUtil.saveImageFile(photoFile, photo);
                        if (isSaved) {
                            /* 显示上去 */
                            userHeadPhotoPath = photoFile.getAbsolutePath();
                            ImageView user_icon_iv = (ImageView) rootView
                                    .findViewById(R.id.register_user_icon_iv);
                            user_icon_iv.setImageBitmap(photo);

                        } else {
                            showToast(getString(R.string.user_register_get_photo_error));
                        }
                        System.gc();
                    }
                }

            }
        } catch (Exception e) {
            // Any exception while handling a result is logged and swallowed, and the screen keeps
            // its previous avatar.
            Log.e(TAG, "onActivityResult Exception:" + e.getMessage());
        }
    }

    /**
     * @description 隐藏软键盘
     */
    private void hideKeyboard() {
        // peekDecorView returns null while the window has no decor yet, and then there is no
        // keyboard to hide.
        View view = getAttachActivity().getWindow().peekDecorView();// 屏幕中的getwindow方法
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getAttachActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);// 主activity里屏蔽虚拟键盘的方法
        }
    }
}
