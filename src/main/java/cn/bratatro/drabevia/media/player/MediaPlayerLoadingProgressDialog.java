/*
 * A loading dialog that shows an optional message, a percentage and a network rate over a
 * transparent window. Builder collects position, size and message, then create() builds the dialog
 * with a fixed style, inflates its layout and hands the percent and rate text views to the dialog.
 * Until those setters run, the two update methods do nothing. Position uses Integer.MIN_VALUE as a
 * sentinel meaning centered, and each show() starts with both readouts hidden.
 */
package cn.bratatro.drabevia.media.player;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;

public class MediaPlayerLoadingProgressDialog extends Dialog
{
	private TextView percentTextView;
	private TextView networkTrafficTextView;
	
	/**
	 * Values above 100 are clamped, so 150 shows "100%"; zero or a negative value hides the text
	 * instead of showing 0%.
	 */
	public void updatePercent( int percent )
	{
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

	/**
	 * The value is shown as given with a kb/s suffix, so 320 gives "320kb/s"; zero or less hides
	 * it.
	 */
	public void updateNetworkTraffic( int networkTraffic )
	{
		if( networkTrafficTextView != null )
		{
			if( networkTraffic > 0 )
			{
				networkTrafficTextView.setText( String.valueOf( networkTraffic ) + "kb/s" );
				networkTrafficTextView.setVisibility( View.VISIBLE );
			}
			else
				networkTrafficTextView.setVisibility( View.GONE );
		}
	}

	public void setPercentTextView( TextView percentTextView )
	{
		this.percentTextView = percentTextView;
	}

	public void setNetworkTrafficTextView( TextView networkTrafficTextView )
	{
		this.networkTrafficTextView = networkTrafficTextView;
	}

	/**
	 * Passing Integer.MIN_VALUE for both corners makes updateLayout center the window at full
	 * width and content height.
	 */
	public MediaPlayerLoadingProgressDialog( final Context context, final int theme )
	{
		this( context, Integer.MIN_VALUE, Integer.MIN_VALUE, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				theme );
	}

	/**
	 * Theme 0 lets Dialog pick its default theme.
	 */
	public MediaPlayerLoadingProgressDialog( final Context context )
	{
		this( context, 0 );
	}

	public MediaPlayerLoadingProgressDialog( final Context context, int xLeftTop, int yLeftTop, int width, int height,
			int theme )
	{
		super( context, theme );

		updateLayout( xLeftTop, yLeftTop, width, height );
	}
	
	public void updateLayout( int xLeftTop, int yLeftTop, int width, int height )
	{
		WindowManager.LayoutParams windowManagerLayoutParams = getWindow( ).getAttributes( );
		// This assigns rather than ORs, so any flags already in the window attributes are replaced
		// by this single flag.
		windowManagerLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		
		// Both coordinates must be real for absolute placement; if either one is MIN_VALUE, the
		// window is centered and both offsets are reset to 0.
		if( Integer.MIN_VALUE != xLeftTop && Integer.MIN_VALUE != yLeftTop )
		{
			windowManagerLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			windowManagerLayoutParams.x = xLeftTop;
			windowManagerLayoutParams.y = yLeftTop;
		}
		else
		{
			windowManagerLayoutParams.gravity = Gravity.CENTER;
			windowManagerLayoutParams.x = 0;
			windowManagerLayoutParams.y = 0;
		}
		
		windowManagerLayoutParams.width = width;
		windowManagerLayoutParams.height = height;
	}
	
	@Override
	public void show( )
	{
		// The readouts are reset after super.show(), so a reused dialog does not display the
		// previous load's numbers.
		super.show( );
		
		updateNetworkTraffic( 0 );
		updatePercent( 0 );
	}
	
	public static class Builder
	{
		private int xLeftTop;
		private int yLeftTop;
		private int width;
		private int height;
		private Context context;
		private String message;
		private MediaPlayerLoadingProgressDialog dialog;

		public Builder( Context context )
		{
			this( context, Integer.MIN_VALUE, Integer.MIN_VALUE, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		}

		public Builder( Context context, int width, int height )
		{
			this( context, Integer.MIN_VALUE, Integer.MIN_VALUE, width, height );
		}

		public Builder( Context context, int xLeftTop, int yLeftTop, int width, int height )
		{
			this.context = context;
			this.xLeftTop = xLeftTop;
			this.yLeftTop = yLeftTop;
			this.width = width;
			this.height = height;
		}

		public MediaPlayerLoadingProgressDialog.Builder setMessage( String message )
		{
			this.message = message;

			return this;
		}

		/**
		 * The string resource is resolved at this call, using the builder's context.
		 */
		public MediaPlayerLoadingProgressDialog.Builder setMessage( int message )
		{
			this.message = context.getText( message ).toString( );

			return this;
		}

		/**
		 * Each call builds a new dialog and overwrites the stored one.
		 */
		public MediaPlayerLoadingProgressDialog create( )
		{
			dialog = new MediaPlayerLoadingProgressDialog( context, xLeftTop, yLeftTop, width, height,
					R.style.MediaPlayerLoadingProgressDialogStyle );
			// A transparent window background leaves only the inflated layout visible.
			dialog.getWindow( ).setBackgroundDrawableResource( android.R.color.transparent );
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View layout = inflater.inflate( R.layout.media_player_loading_progress_dialog, null );
			dialog.addContentView( layout, new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );

			// When no message was set, the message view keeps the visibility given in the layout.
			if( message != null )
			{
				TextView messageTextView = (TextView) layout.findViewById( R.id.media_player_loading_progress_message );
				messageTextView.setText( message );
				messageTextView.setVisibility( View.VISIBLE );
			}
			
			TextView percentTextView = (TextView) layout.findViewById( R.id.media_player_loading_progress_percent );
			dialog.setPercentTextView( percentTextView );
			
			TextView networkTrafficTextView = (TextView) layout.findViewById( R.id.media_player_loading_progress_network_traffic );
			dialog.setNetworkTrafficTextView( networkTrafficTextView );

			return dialog;
		}
	}
}
