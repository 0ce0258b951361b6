/*
 * Full-screen logon and registration screen. A WebView shows a local HTML background, and after
 * 500 ms a blurred copy of an image view's background is shown, six flow fragments are created
 * once, and the logon fragment is placed in the content area. Fragments ask for navigation through
 * changeFragment, which either replaces the content or hides the current fragment and adds or
 * shows the target, keeping runningFragment in step. The back key is passed to runningFragment.
 */
package cn.bratatro.drabevia.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.drabevia.fragment.ForgetPasswordFragment;
import cn.bratatro.drabevia.fragment.LogonAndRegisterFragment;
import cn.bratatro.drabevia.fragment.LogonFragment;
import cn.bratatro.drabevia.fragment.NicknameCheckFragment;
import cn.bratatro.drabevia.fragment.RegisterFirstStepFragment;
import cn.bratatro.drabevia.fragment.RegisterSecondStepFragment;
import cn.bratatro.drabevia.util.Blur;

import com.drabevia.android.app.R;

public class LogonAndRegisterActivity extends BaseActivity implements BaseFragment.FragmentChangeListener{
	
	private LogonAndRegisterFragment mLogonAndRegisterFragment;
	private LogonFragment mLogonFragment;
	private RegisterFirstStepFragment mFirstStepRegister;
	private RegisterSecondStepFragment mSecondStepRegister;
	private ForgetPasswordFragment mForgetPasswordFragment;
	private NicknameCheckFragment mNicknameCheckFragmet;	
	/**
	 * Stays null until the delayed setup runs, so back presses before then do nothing.
	 */
	private BaseFragment runningFragment;
	/**
	 * Only stored and returned through setFlag and getFlag; this class itself never reads it.
	 */
	private boolean flag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full-screen window flags are set before setContentView so the layout is built without
		// the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(com.drabevia.android.app.R.layout.activity_logon_and_register);
		
        final WebView logon_and_register_wv = (WebView) findViewById(R.id.logon_and_register_wv);
        
        logon_and_register_wv.getSettings().setUseWideViewPort(true);
        logon_and_register_wv.getSettings().setLoadWithOverviewMode(true);
        logon_and_register_wv.requestFocus();
        logon_and_register_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 

        logon_and_register_wv.loadUrl("file:///android_asset/logon_and_register_bg.html");
	
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        
        // The rest of setup waits 500 ms on a Handler of the creating thread. Until then the
        // blurred image and the WebView keep their layout visibility, and no fragment is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	ImageView alpha= (ImageView) findViewById(com.drabevia.android.app.R.id.alpha1);
    	    	 Drawable alpha_db = alpha.getBackground();
    	  		   // The cast requires the image view's background to be a BitmapDrawable. The
    	  		   // blurred bitmap, radius 25, is set as the view's image while its background is
    	  		   // left as it was.
    	  		   BitmapDrawable alpha_bd = (BitmapDrawable) alpha_db;  
    	  		   Bitmap alpha_bp = alpha_bd.getBitmap();
    	  		   alpha_bp=Blur.fastblur(LogonAndRegisterActivity.this, alpha_bp, 25); 
    	  		   alpha.setImageBitmap(alpha_bp);
    	  		   
    	  		   initFragment();
    	  		   
    	  		 alpha.setVisibility(View.VISIBLE);
		        	logon_and_register_wv.setVisibility(View.VISIBLE);
            }
        }, 500);

	}


	/**
	 * Each getter creates its fragment only on first call, so every fragment exists once and is
	 * registered with this activity as its change listener.
	 */
	private void initFragment(){
		//Fragment单例模式
		 mLogonAndRegisterFragment =  getLogonAndRegisterFragment();
		 mLogonAndRegisterFragment.setOnFragmentChangeListener(this);
		 
		 mLogonFragment = getLogonFragment();
		 mLogonFragment.setOnFragmentChangeListener(this);
		 
		 mFirstStepRegister = getFirstStepRegisterFragment();
		 mFirstStepRegister.setOnFragmentChangeListener(this);
		 
		 mSecondStepRegister = getSecondStepRegisterFragment();
		 mSecondStepRegister.setOnFragmentChangeListener(this);
		 
		 mForgetPasswordFragment = getForgetPasswordFragment();
		 mForgetPasswordFragment.setOnFragmentChangeListener(this);
		 
		 mNicknameCheckFragmet = getNicknameCheckFragment();
		 mNicknameCheckFragmet.setOnFragmentChangeListener(this);
		 runningFragment = mLogonFragment;
		 // The first placement uses replace, so the logon fragment becomes the only fragment in
		 // the content container.
		 switchFragment(runningFragment);
	}
	
	/**
	 * Replace removes any fragment currently in the container, so that fragment's view is
	 * destroyed. Contrast this with the two-argument form below.
	 */
	private void switchFragment(BaseFragment to){
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction()
		.replace(R.id.activity_logon_and_register_content_ll, to);
		transaction.commit();
	}
	
	private void switchFragment(BaseFragment from, BaseFragment to){
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Hiding keeps the previous fragment and its state in the manager. The target is added
		// only the first time and is just shown on later switches.
		if(!to.isAdded()){
			transaction.hide(from).add(R.id.activity_logon_and_register_content_ll, to).commit();
		}else{
			transaction.hide(from).show(to).commit();
		}
	}
	
	/**
	 * Change another fragment
	 */
	@Override
	public void changeFragment(BaseFragment to){
		// A null target is ignored, so runningFragment and the screen both stay unchanged.
		if(to!=null){
			this.runningFragment = to;
			switchFragment(to);
		}
		
	}


	@Override
	public void changeFragment(BaseFragment from, BaseFragment to) {
		// Nothing happens unless both from and to are non-null.
		if(from!=null && to!=null){
			this.runningFragment = to;
			switchFragment(from, to);
		}
	}
	
	public LogonAndRegisterFragment getLogonAndRegisterFragment(){
		if(mLogonAndRegisterFragment == null){
			mLogonAndRegisterFragment = new LogonAndRegisterFragment();
		}
		return mLogonAndRegisterFragment;
	}
	
	public LogonFragment getLogonFragment(){
		if(mLogonFragment == null){
			mLogonFragment = new LogonFragment();
		}
		return mLogonFragment;
	}

	public RegisterFirstStepFragment getFirstStepRegisterFragment(){
		if(mFirstStepRegister == null){
			mFirstStepRegister = new RegisterFirstStepFragment();
		}
		return mFirstStepRegister;
	}
	
	public RegisterSecondStepFragment getSecondStepRegisterFragment(){
		if(mSecondStepRegister == null){
			mSecondStepRegister = new RegisterSecondStepFragment();
		}
		return mSecondStepRegister;
	}
	
	public ForgetPasswordFragment getForgetPasswordFragment(){
		if(mForgetPasswordFragment == null){
			mForgetPasswordFragment = new ForgetPasswordFragment();
		}
		return mForgetPasswordFragment;
	}
	
	public NicknameCheckFragment getNicknameCheckFragment(){
		if(mNicknameCheckFragmet == null)
			mNicknameCheckFragmet = new NicknameCheckFragment();
		return mNicknameCheckFragmet;
	
	}

	/**
	 * super is not called, so the default finish on back never runs here; what back does is left
	 * entirely to runningFragment.
	 */
	@Override
	public void onBackPressed() {
		if(runningFragment instanceof BaseFragment){
			runningFragment.onBackPressed();
		}
	}

	/**
	 * Public hook that simply finishes the activity.
	 */
	public void onFinished(){
		finish();
	}
	public void setFlag(boolean flag){
		this.flag = flag;
	}
	public boolean getFlag(){
		return flag;
	}
}
