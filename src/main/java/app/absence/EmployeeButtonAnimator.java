/*
 * Swaps the footer employee button's icon and shows or hides the employee-name view with two
 * animations loaded from resources. setupEmployeeButton must run once the activity's views exist,
 * since it looks them up by id, sets the starting icon, hides the name view and installs the click
 * toggle. The click handler checks the name view's visibility to pick which animation to play, and
 * each animation's listener sets the icon when it finishes. The stored employee id decides between
 * the _all_sel and _sel drawables, and the screen size decides between the plain and _thl
 * drawables.
 */
package app.absence;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.dds2.free.R;

public class EmployeeButtonAnimator {
    /**
     * -1 is the sentinel that selects the _all_sel drawables. Any other value selects the _sel
     * drawables. The field is read when the button is set up and again each time the name view is
     * hidden, so a later setter call takes effect on the next hide.
     */
    private long selectedEmployeeId = -1L;
    public void setSelectedEmployeeId(long id) { selectedEmployeeId = id; }

    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    public void setupEmployeeButton(final Activity activity) {
        // The animation named fadeOutAnimation is the one played to show the name view. Its start
        // makes the view visible, and its end switches to the hide icon.
        fadeOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_employee_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                activity.findViewById(R.id.cp_employee_name_btn).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Screens smaller than the XLARGE layout size use the plain drawables, and XLARGE
                // screens use the _thl variants.
                if (ThemeUtils.getScreenSize(activity) < Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_hide_sel);
                else
                    ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_hide_sel_thl);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_employee_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The name view is hidden only after the animation ends, so it stays visible while
                // the animation plays.
                activity.findViewById(R.id.cp_employee_name_btn).setVisibility(View.INVISIBLE);

                // This repeats the initial icon choice from setup. With selectedEmployeeId -1 on a
                // small screen, for example, the icon becomes
                // ic_fottermenu_round_employee_all_sel.
                if (ThemeUtils.getScreenSize(activity) < Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    if (selectedEmployeeId == -1) {
                        ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_all_sel);
                    }
                    else ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_sel);
                else {
                    if (selectedEmployeeId == -1) {
                        ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_all_sel_thl);
                    }
                    else ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_sel_thl);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The initial icon is chosen with the same size and id rules as the end of
        // fadeInAnimation, so the button starts in its closed state.
        if (ThemeUtils.getScreenSize(activity) < Configuration.SCREENLAYOUT_SIZE_XLARGE)
            if (selectedEmployeeId == -1) {
                ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_all_sel);
            }
            else ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_sel);
        else {
            if (selectedEmployeeId == -1) {
                ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_all_sel_thl);
            }
            else ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource(R.drawable.ic_fottermenu_round_employee_sel_thl);
        }
        // Starting with the name view INVISIBLE makes the first click take the show branch.
        activity.findViewById(R.id.cp_employee_name_btn).setVisibility(View.INVISIBLE);

        activity.findViewById(R.id.cp_employee_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Visibility is the only toggle state kept. INVISIBLE plays fadeOutAnimation, and
                // any other visibility plays fadeInAnimation.
                if (activity.findViewById(R.id.cp_employee_name_btn).getVisibility() == View.INVISIBLE)
                    activity.findViewById(R.id.cp_employee_name_btn).startAnimation(fadeOutAnimation);
                else activity.findViewById(R.id.cp_employee_name_btn).startAnimation(fadeInAnimation);
            }
        });
    }
}
