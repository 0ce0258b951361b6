/*
 * A frame that stacks the video surface, a shutter view and a loading panel, and acts as the
 * loading status panel the player drives through MediaPlayer.IMediaLoadingProgressStatusPanel.
 * initView builds that stack, inflating the default shutter and loading layouts for any view not
 * supplied, and looks up the message, percent and rate text views inside the loading panel. The
 * setters swap in a replacement view, clear the children and rerun initView to rebuild the stack.
 * The panel methods do nothing when the view they need is missing.
 */
package cn.bratatro.drabevia.media.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MediaView extends FrameLayout implements MediaPlayer.IMediaLoadingProgressStatusPanel
{
	private View mediaShutterView;
	private View mediaLoadingProgressView;
	private MediaSurfaceView mediaSurfaceView;
	
	private TextView messageTextView;
	private TextView percentTextView;
	private TextView networkTrafficTextView;

	/**
	 * Used when inflated from XML; the shutter and the loading panel come from the default
	 * layouts.
	 */
	public MediaView( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		initView( );
	}

	/**
	 * Either passed view may be null, in which case initView inflates the default layout for it.
	 */
	public MediaView( Context context, View mediaLoadingProgressView, View mediaShutterView )
	{
		super( context );

		this.mediaLoadingProgressView = mediaLoadingProgressView;
		this.mediaShutterView = mediaShutterView;

		initView( );
	}

	@Override
	public void setMessage( String message )
	{
		if( messageTextView != null )
			messageTextView.setText( message );
	}

	@Override
	public void setMessage( int message )
	{
		if( messageTextView != null )
			messageTextView.setText( message );
	}

	@Override
	public boolean isMediaLoadingProgressPanelShowing( )
	{
		// Only VISIBLE counts: INVISIBLE and GONE both read as not showing, as does a missing
		// panel.
		boolean isMediaLoadingProgressPanelShowing = false;

		if( mediaLoadingProgressView != null && mediaLoadingProgressView.getVisibility( ) == View.VISIBLE )
			isMediaLoadingProgressPanelShowing = true;

		return isMediaLoadingProgressPanelShowing;
	}

	@Override
	public void showMediaLoadingProgressPanel( )
	{
		if( mediaLoadingProgressView != null )
			mediaLoadingProgressView.setVisibility( View.VISIBLE );
	}

	@Override
	public void hideMediaLoadingProgressPanel( )
	{
		if( mediaLoadingProgressView != null )
			mediaLoadingProgressView.setVisibility( View.GONE );
	}
	
	@Override
	public void updatePercent( int percent )
	{
		// Clamped to 100, so 130 shows "100%"; zero or a negative value hides the readout.
		if( percentTextView != null )
		{
			if( percent > 0 )
			{
				if( percent > 100 )
					percent = 100;

				percentTextView.setText( String.valueOf( percent ) + "%" );
				percentTextView.setVisibility( View.VISIBLE );
			}
			else
				percentTextView.setVisibility( View.GONE );
		}
	}

	@Override
	public void updateNetworkTraffic( int networkTraffic )
	{
		if( networkTrafficTextView != null )
		{
			// Shown with a kb/s suffix; zero or a negative value hides it.
			if( networkTraffic > 0 )
			{
				networkTrafficTextView.setText( String.valueOf( networkTraffic ) + "kb/s" );
				networkTrafficTextView.setVisibility( View.VISIBLE );
			}
			else
				networkTrafficTextView.setVisibility( View.GONE );
		}
	}

	/**
	 * Children are added in order: surface, shutter, loading panel. FrameLayout draws later
	 * children on top, so the loading panel covers the shutter, which covers the surface. This
	 * method creates a new MediaSurfaceView only when none is set.
	 */
	private void initView( )
	{
		// The surface is kept across rebuilds, so replacing the shutter or the loading panel
		// re-adds the same surface instead of creating a new one.
		if( mediaSurfaceView == null )
			mediaSurfaceView = new MediaSurfaceView( getContext( ) );
		FrameLayout.LayoutParams mediaSurfaceViewLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
		mediaSurfaceViewLayoutParams.gravity = Gravity.CENTER;
		mediaSurfaceView.setLayoutParams( mediaSurfaceViewLayoutParams );
		addView( mediaSurfaceView );

		if( mediaShutterView == null )
			mediaShutterView = LayoutInflater.from( getContext( ) ).inflate( R.layout.shutter, null );

		if( mediaShutterView != null )
		{
			FrameLayout.LayoutParams mediaShutterViewLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
			mediaShutterViewLayoutParams.gravity = Gravity.CENTER;
			mediaShutterView.setLayoutParams( mediaShutterViewLayoutParams );
			addView( mediaShutterView );
		}

		if( mediaLoadingProgressView == null )
			mediaLoadingProgressView = LayoutInflater.from( getContext( ) ).inflate(
					R.layout.media_loading_progress, null );

		if( mediaLoadingProgressView != null )
		{
			// These lookups run on every rebuild, so the text views belong to the current loading
			// panel. A layout without a given id leaves that field null, and the matching update
			// method then does nothing.
			messageTextView = (TextView) mediaLoadingProgressView.findViewById( R.id.media_loading_progress_message );
			percentTextView = (TextView) mediaLoadingProgressView.findViewById( R.id.media_loading_progress_percent );
			networkTrafficTextView = (TextView) mediaLoadingProgressView.findViewById( R.id.media_loading_progress_network_traffic );
			
			FrameLayout.LayoutParams mediaLoadingProgressViewLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
			mediaLoadingProgressViewLayoutParams.gravity = Gravity.CENTER;
			mediaLoadingProgressView.setLayoutParams( mediaLoadingProgressViewLayoutParams );
			addView( mediaLoadingProgressView );
		}
	}

	public View getMediaShutterView( )
	{
		return mediaShutterView;
	}

	/**
	 * A null argument is ignored. Otherwise the current children are removed, and initView re-adds
	 * the surface, the new shutter and the loading panel.
	 */
	public void setMediaShutterView( View mediaShutterView )
	{
		if( mediaShutterView != null )
		{
			if( this.mediaShutterView != null )
				removeAllViews( );

			this.mediaShutterView = mediaShutterView;

			initView( );
		}
	}
	
	public View getMediaLoadingProgressView( )
	{
		return mediaLoadingProgressView;
	}
	
	/**
	 * The same rebuild as setMediaShutterView; the new panel's text views replace the old ones.
	 */
	public void setMediaLoadingProgressView( View mediaLoadingProgressView )
	{
		if( mediaLoadingProgressView != null )
		{
			if( this.mediaLoadingProgressView != null )
				removeAllViews( );

			this.mediaLoadingProgressView = mediaLoadingProgressView;

			initView( );
		}
	}

	public MediaSurfaceView getMediaSurfaceView( )
	{
		return mediaSurfaceView;
	}

	/**
	 * Replaces the surface and reruns initView; the old children are cleared first only when a
	 * shutter view is set.
	 */
	public void setMediaSurfaceView( MediaSurfaceView mediaSurfaceView )
	{
		if( mediaSurfaceView != null )
		{
			if( mediaShutterView != null )
				removeAllViews( );

			this.mediaSurfaceView = mediaSurfaceView;

			initView( );
		}
	}
}
