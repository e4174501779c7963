/*
 * Toggles a row of footer buttons with animations, driven by one round menu button.
 * setupFooterMenu loads both animations and sets the starting state: menu icon shown and the row
 * INVISIBLE. It then installs a click handler that reads the row's current visibility to choose
 * which animation to start. The animation listeners change the row's visibility and the button
 * icon, so setupFooterMenu must run before any toggle.
 */
package app.absence;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.dds2.free.R;

public class FooterMenuAnimator {
    /**
     * Both fields stay null until setupFooterMenu loads them, and the same instances are reused on
     * every click.
     */
    private  Animation hideAnimation, showAnimation;

    public void setupFooterMenu( final Activity activity ) {

        hideAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_btns_out);
        hideAnimation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The row becomes visible as soon as this animation starts; otherwise the
                // animation would play on a view that is not drawn.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageButton) activity.findViewById(R.id.ft_menu)).setImageResource(ThemeUtils.getAttrResId(activity, R.attr.fotterMenuRoundHide_ico));
            }
        });

        showAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_btns_in);
        showAnimation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The row is hidden only after this animation ends, so it stays on screen while it
                // animates. That INVISIBLE state is also what the next click checks.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
                ((ImageButton) activity.findViewById(R.id.ft_menu)).setImageResource(ThemeUtils.getAttrResId(activity, R.attr.fotterMenuRoundMenu_ico));
            }
        });

        ((ImageButton) activity.findViewById(R.id.ft_menu)).setImageResource(ThemeUtils.getAttrResId(activity, R.attr.fotterMenuRoundMenu_ico));
        activity.findViewById(R.id.footer_btns_layout).setVisibility( View.INVISIBLE );

        activity.findViewById(R.id.ft_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility is the toggle state. INVISIBLE starts hideAnimation, whose listener
                // reveals the row; any other state starts showAnimation, whose listener hides it.
                if( activity.findViewById(R.id.footer_btns_layout).getVisibility() == View.INVISIBLE ) {
                    activity.findViewById(R.id.footer_btns_layout).startAnimation( hideAnimation );
                } else {
                    activity.findViewById(R.id.footer_btns_layout).startAnimation( showAnimation );
                }
            }
        });

    }
}
