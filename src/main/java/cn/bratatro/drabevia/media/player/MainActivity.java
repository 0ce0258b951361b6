/*
 * Hosts a single video player screen: onCreate lays out the media view and a companion section,
 * and onResume builds the MediaPlayer on the first resume and points it at the master playlist
 * URL. Later lifecycle calls resume, stop and release that player. Orientation decides the layout:
 * portrait keeps the action bar, an inset media view and the other section, while landscape hides
 * the bar and the section and lets the media view fill a full-screen window. The back key first
 * leaves the player's full-screen mode before finishing the activity.
 */
package cn.bratatro.drabevia.media.player;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Bound in onCreate and may be null if the layout lacks these ids, so the layout code checks
     * them before use.
     */
    private MediaView mMediaView;
    private View mOtherSectionView;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Created on the first onResume and set back to null in onDestroy, so a null value means no
     * player exists.
     */
    private MediaPlayer mMediaPlayer;
    private static final String MASTER_PLAYLIST_HTTP_URL =
    		"http://api.video-portal.example/api/video/fetch_hls_master_playlist/"
   		+"78d179b0fa8c11cdbb712fef85f608d3.mp4";
    @SuppressWarnings("unused")
	private static final String MEDIA_PLAYLIST_HTTP_URL = 
    		"http://files.video-cdn.example/test_81001_hls_xh.m3u8";
    private static final String VIDEO_DOWNLOAD_URL = 
    		"http://files.video-cdn.example/test_81001.mp4";
    @SuppressWarnings("unused")
	private static final String LOCAL_FILE_PATH = 
    		Environment.getExternalStorageDirectory()+"/Download/test_81001.mp4";
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        mDisplayMetrics = new DisplayMetrics( );
        getWindowManager( ).getDefaultDisplay( ).getMetrics( mDisplayMetrics );
        
        setContentView( R.layout.activity_main );
        
        mMediaView = (MediaView) findViewById( R.id.mediaView );
        mOtherSectionView = findViewById( R.id.other_section );  
        
        if( mMediaView != null && mDisplayMetrics != null )
        {
        	// Portrait layout: full width, height taken from the content, and an 8 dp margin
        	// converted to pixels; for example, density 2.0 gives 16 px. This block matches the
        	// portrait branch of onConfigurationChanged, and the two should change together.
        	LinearLayout.LayoutParams mediaViewLayoutParams = new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            int margin = (int)( 8 * mDisplayMetrics.density );
            mediaViewLayoutParams.setMargins( margin, margin, margin, margin );
            mediaViewLayoutParams.gravity = Gravity.CENTER;
            mMediaView.setLayoutParams( mediaViewLayoutParams );
        }
        
        if( mOtherSectionView != null )
        	mOtherSectionView.setVisibility( View.VISIBLE );

        // Created in landscape, no change follows: the full-screen layout is applied here.
        if( getResources( ).getConfiguration( ).orientation == Configuration.ORIENTATION_LANDSCAPE )
        	onConfigurationChanged( getResources( ).getConfiguration( ) );
    }
    
	@Override
	protected void onResume( )
	{
		super.onResume( );
		
		// Only the first resume builds and configures the player; a resume after onPause's stop
		// calls resume on the same instance and does not set the source again.
		if( mMediaPlayer == null )
		{
			mMediaPlayer = new MediaPlayer( this, mMediaView );
			mMediaPlayer.setAutoPlayEnabled( true );
			mMediaPlayer.setWifiNetworkOnly( false );
			mMediaPlayer.setTitle("康视百科播放器2.0测试视频test_81001");
			// The handler ignores downloadURL and only shows a centered toast.
			mMediaPlayer.setDownloadURL( VIDEO_DOWNLOAD_URL, new MediaPlayer.IDownloadHandler( )
			{
				@Override
				public void toDownload( String downloadURL )
				{
					Toast t = Toast.makeText( MainActivity.this, "调用外置下载功能模块下载！", Toast.LENGTH_SHORT );
					t.setGravity( Gravity.CENTER, 0, 0 );
					t.show( );
				}
			} );
			mMediaPlayer.setDataSource( MASTER_PLAYLIST_HTTP_URL );
		}
		else
   			mMediaPlayer.resume( );
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		
		// Android calls this instead of recreating the activity only for changes the activity
		// declares it handles itself. The layout switch between portrait and landscape lives here;
		// onCreate calls it when the activity starts in landscape.
		if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			ActionBar actionBar = getActionBar( );

			if( actionBar != null )
				actionBar.show( );

			// Clearing the full-screen flag brings back the status bar that the landscape branch
			// hid.
			getWindow( ).clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

			if( mMediaView != null && mDisplayMetrics != null )
			{
				LinearLayout.LayoutParams mediaViewLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				int margin = (int)( 8 * mDisplayMetrics.density );
				mediaViewLayoutParams.setMargins( margin, margin, margin, margin );
				mediaViewLayoutParams.gravity = Gravity.CENTER;
				mMediaView.setLayoutParams( mediaViewLayoutParams );
			}

			if( mOtherSectionView != null )
				mOtherSectionView.setVisibility( View.VISIBLE );
		}
		else
			if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			ActionBar actionBar = getActionBar( );

			if( actionBar != null )
				actionBar.hide( );

			getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

			if( mMediaView != null && mDisplayMetrics != null )
			{
				LinearLayout.LayoutParams mediaViewLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
				mediaViewLayoutParams.setMargins( 0, 0, 0, 0 );
				mediaViewLayoutParams.gravity = Gravity.CENTER;
				mMediaView.setLayoutParams( mediaViewLayoutParams );
			}

			if( mOtherSectionView != null )
				mOtherSectionView.setVisibility( View.GONE );
		}
	}

    @Override
	public void onBackPressed( )
	{
		// A back press first leaves full-screen mode when isFullScreen reports it, and that press
		// goes no further; otherwise the default handling finishes the activity.
		if( mMediaPlayer != null && mMediaPlayer.isFullScreen( ) )
			mMediaPlayer.fullScreen( false );
		else
			super.onBackPressed( );
	}

	@Override
	protected void onPause( )
	{
		super.onPause( );

		// Pairs with the resume call in onResume; the player object itself is kept across the
		// pause.
		if( mMediaPlayer != null )
			mMediaPlayer.stop( );
	}

	@Override
	protected void onDestroy( )
	{
		super.onDestroy( );
		
		if( mMediaPlayer != null )
		{
			// Nulling after release makes the null checks in the other callbacks skip the released
			// player.
			mMediaPlayer.release( );
			mMediaPlayer = null;
		}
	}
}
