/*
 * Adds a menu item whose action view is a refresh icon that keeps spinning, to show work in
 * progress. The spin is tied to the view being attached to a window, and where the item is placed
 * comes from the show-as-action flag given to the constructor.
 */
package com.welvatia.mobility.menu;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.welvatia.mobility.R;

public class RefreshErector implements MenuErector
{
	private final int _showAsAction;

	public RefreshErector( int showAsAction )
	{
		_showAsAction = showAsAction;
	}

	@Override
	public void erect( Context context, Menu menu )
	{
		MenuItem item = menu.add( null );

		ImageView imageView = new ImageView( context );
		imageView.setImageResource( R.drawable.ic_action_refresh );

		// Each turn runs from the current angle to 360 degrees over 1500 ms. The linear
		// interpolator and infinite repeat make the spin steady and endless.
		final ObjectAnimator rotation = ObjectAnimator.ofFloat( imageView, "rotation", 360 ).setDuration( 1500 );
		rotation.setInterpolator( new LinearInterpolator() );
		rotation.setRepeatCount( ObjectAnimator.INFINITE );
		rotation.start();
		// A rebuilt menu drops this view: the spin stops with it, and starts again if it is shown again.
		imageView.addOnAttachStateChangeListener( new View.OnAttachStateChangeListener()
		{
			@Override
			public void onViewAttachedToWindow( View v )
			{
				if ( !rotation.isStarted() ) rotation.start();
			}

			@Override
			public void onViewDetachedFromWindow( View v )
			{
				rotation.cancel();
			}
		} );

		imageView.setPadding( 32 , 0, 32,0);
		item.setActionView( imageView );
		MenuItemCompat.setShowAsAction( item, _showAsAction );
	}
}
