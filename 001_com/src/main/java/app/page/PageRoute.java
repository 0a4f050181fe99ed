/*
 * Describes one navigation target and opens it from a given activity: either an activity class, or
 * a fragment class with its argument bundle and page id. start opens the page directly.
 * startForResult and startForResultWithFlag first let handleSpecialJump divert the jump to a mini
 * program, a home tab or the non-fullscreen host. They then either push the fragment onto the
 * current activity's cover fragment manager or wrap it in an ActivityContainer. Every path here
 * that starts an activity itself first marks args with BUNDLE_KEY_SKIP_START_ACTIVITY.
 * createIntent and createFragment both read type, targetClass and args, so those fields must be
 * set before any start call.
 */
package app.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;

import app.plugin.dict.PluginContext;
import app.thirdauth.WeChatApi;

public class PageRoute {
    /**
     * Values for type; for any other value the start methods return false and createIntent and
     * createFragment return null.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_FRAGMENT = 2;
    /**
     * Arguments for the page; may be null, and the start methods change it in place by adding
     * flags, animations and platForm.
     */
    public Bundle args;
    public String pageId;
    /**
     * Used as the intent component for activities, or instantiated through its no-argument
     * constructor for fragments.
     */
    public Class targetClass;
    public int type;

    /**
     * Opens the page inside ActivityNotFullScreen only when args carries BUNDLE_KEY_NOT_FULLSCREEN
     * as true, and returns true only in that case. A requestCode of -1 selects startActivity
     * instead of startActivityForResult. The whole bundle, including the skip flag set here,
     * travels as the intent extras.
     */
    private boolean startNotFullScreen(Activity currActivity, int requestCode) {
        if (this.args == null || !this.args.getBoolean("BUNDLE_KEY_NOT_FULLSCREEN", false)) {
            return false;
        }
        if (currActivity == null) {
            return false;
        }
        this.args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
        Intent intent = new Intent(currActivity, ActivityNotFullScreen.class);
        intent.putExtras(this.args);
        if (-1 == requestCode) {
            currActivity.startActivity(intent);
        } else {
            currActivity.startActivityForResult(intent, requestCode);
        }
        // Slides the new screen up from the bottom; 0 gives the outgoing screen no animation of
        // its own.
        Util.overridePendingTransition(currActivity, R.anim.slide_in_bottom_500, 0);
        return true;
    }

    /**
     * Flags the arguments, made when there are none, so the page does not start an activity again.
     */
    private void skipStartActivity() {
        if (this.args == null) {
            this.args = new Bundle();
        }
        this.args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
    }

    /**
     * Returns true when the jump is fully handled here, so the caller must not open the page
     * itself. It checks in order: a mini program path, then a home-tab request, then the
     * non-fullscreen host. A web page that asks for pushBottomNewPage=1 skips the last two checks.
     * In that case the method returns false after adding bottom-push flags to args.
     */
    @VersionCode(10400)
    private boolean handleSpecialJump(boolean cancelIn, Activity currActivity, int requestCode) {
        // With no args none of the keys below can be present, so only the non-fullscreen check
        // remains, and that check also returns false on null args.
        if (this.args == null) {
            return startNotFullScreen(currActivity, requestCode);
        }
        String launchPath = this.args.getString("BUNDLE_KEY_LAUNCH_MINIPROGRAM_PATH", "");
        // A non-empty mini program path takes priority over every other option.
        if (!TextUtils.isEmpty(launchPath)) {
            WeChatApi.launchMiniProgram(launchPath);
            return true;
        }
        if (this.targetClass != WebFragment.class) {
            // Maps the requested tab to the main page's index: 4 becomes 2, 3 stays 3, 2 becomes
            // 1, and any other value becomes 0, so 1 and 5 both give 0. A value of -1 means no tab
            // was requested.
            int tab = this.args.getInt("BUNDLE_KEY_LOCATE_HOME_TAB", -1);
            if (tab != -1) {
                if (tab == 4) {
                    tab = 2;
                } else if (tab == 3) {
                    tab = 3;
                } else if (tab == 2) {
                    tab = 1;
                } else {
                    tab = 0;
                }
                // Passes the framework's current activity rather than currActivity, along with the
                // same args.
                PluginRely.jumpToMainPage(PluginRely.getCurrActivity(), tab, this.args);
                return true;
            }
            return startNotFullScreen(currActivity, requestCode);
        }
        String url = this.args.getString("url");
        // Web pages take the same home-tab and non-fullscreen route unless their url contains
        // pushBottomNewPage=1; a null or empty url counts as not containing it.
        if (TextUtils.isEmpty(url) || !url.contains("pushBottomNewPage=1")) {
            int tab = this.args.getInt("BUNDLE_KEY_LOCATE_HOME_TAB", -1);
            if (tab != -1) {
                if (tab == 4) {
                    tab = 2;
                } else if (tab == 3) {
                    tab = 3;
                } else if (tab == 2) {
                    tab = 1;
                } else {
                    tab = 0;
                }
                PluginRely.jumpToMainPage(PluginRely.getCurrActivity(), tab, this.args);
                return true;
            }
            return startNotFullScreen(currActivity, requestCode);
        }
        // Web pages flagged for bottom push open in a new activity with slide-up animations
        this.args.putInt("inAnim", R.anim.push_bottom_in);
        this.args.putInt("outAnim", R.anim.push_bottom_out);
        this.args.putBoolean("isTitleNaviClose", true);
        this.args.putBoolean("isEnableGuesture", false);
        // newActivity makes startForResultWithFlag open an ActivityContainer, and that branch uses
        // inAnim and outAnim as its transition.
        this.args.putBoolean("newActivity", true);
        // Returns false so the caller continues with the regular launch using the modified args.
        return false;
    }

    /**
     * Opens the page without a result and without handleSpecialJump. A fragment goes onto the
     * cover fragment manager with request code 0 when currActivity is the foreground ActivityBase;
     * otherwise it goes inside an ActivityContainer. Returns false for a null activity or an
     * unknown type.
     */
    public boolean start(Activity currActivity) {
        if (currActivity == null) {
            return false;
        }
        if (this.type == TYPE_ACTIVITY) {
            // Runs before createIntent so that the skip flag is copied into the intent extras.
            skipStartActivity();
            currActivity.startActivity(createIntent(currActivity));
            if (this.targetClass == ClubPlayerActivity.class) {
                Util.overridePendingTransition(currActivity, R.anim.push_bottom_in, 0);
            } else {
                Util.overridePendingTransition(currActivity, R.anim.push_left_in, 0);
            }
            return true;
        }
        if (this.type == TYPE_FRAGMENT) {
            // Only the foreground ActivityBase hosts the fragment in place; a background or
            // non-ActivityBase activity gets a container activity instead.
            if ((currActivity instanceof ActivityBase) && currActivity == APP.getCurrActivity()) {
                ((ActivityBase) currActivity).getCoverFragmentManager().startDyncFragmentForResult(createFragment(), 0);
            } else {
                // Also ensures args is non-null before putExtras.
                skipStartActivity();
                Intent intent = new Intent(currActivity, ActivityContainer.class);
                intent.putExtras(this.args);
                currActivity.startActivity(intent);
                Util.overridePendingTransition(currActivity, R.anim.push_left_in, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Same as startForResultWithFlag with cancelIn set to true.
     */
    public boolean startForResult(Activity currActivity, int requestCode) {
        return startForResultWithFlag(true, currActivity, requestCode);
    }

    /**
     * Launches the page and expects a result under requestCode. handleSpecialJump runs first and
     * may finish the jump or rewrite args. cancelIn is only forwarded to
     * startDyncFragmentForResult when a fragment is shown in place.
     */
    public boolean startForResultWithFlag(boolean cancelIn, Activity currActivity, int requestCode) {
        if (currActivity == null) {
            return false;
        }
        if (handleSpecialJump(cancelIn, currActivity, requestCode)) {
            return true;
        }
        if (this.type == TYPE_ACTIVITY) {
            skipStartActivity();
            currActivity.startActivityForResult(createIntent(currActivity), requestCode);
            if (this.targetClass == ClubPlayerActivity.class) {
                Util.overridePendingTransition(currActivity, R.anim.push_bottom_in, R.anim.anim_none);
            } else {
                Util.overridePendingTransition(currActivity, R.anim.push_left_in, 0);
            }
            return true;
        }
        if (this.type == TYPE_FRAGMENT) {
            // A fragment opens in a new ActivityContainer in any of these cases: args sets
            // newActivity, the top fragment's startNewActivityWhenJumpPage returns true, the host
            // is an ActivityFee, or currActivity is not the foreground ActivityBase.
            boolean isNewActivity = this.args != null && this.args.getBoolean("newActivity", false);
            ActivityBase ab = null;
            if (currActivity instanceof ActivityBase) {
                ab = (ActivityBase) currActivity;
            }
            if (!isNewActivity && ab != null) {
                CoverFragmentManager coverFragmentManager = ab.getCoverFragmentManager();
                if (coverFragmentManager != null) {
                    BaseFragment topFragment = coverFragmentManager.getTopFragment();
                    if (topFragment != null) {
                        isNewActivity = topFragment.startNewActivityWhenJumpPage();
                    }
                }
                // Forces a new activity whenever the host is an ActivityFee, whatever the top
                // fragment answered.
                if (!isNewActivity && !(ab instanceof ActivityFee)) {
                    isNewActivity = false;
                } else {
                    isNewActivity = true;
                }
            }
            if (ab != null && ab == APP.getCurrActivity() && !isNewActivity) {
                ActivityBase activity = (ActivityBase) currActivity;
                activity.getCoverFragmentManager().startDyncFragmentForResult(cancelIn, createFragment(), requestCode);
            } else {
                Intent intent = new Intent(currActivity, ActivityContainer.class);
                // Runs before putExtras, so args is non-null and carries the skip flag.
                // isFromLogin records whether the foreground activity is a LoginActivity.
                skipStartActivity();
                intent.putExtras(this.args);
                intent.putExtra("isFromLogin", APP.getCurrActivity() instanceof LoginActivity);
                currActivity.startActivityForResult(intent, requestCode);
                // Uses the inAnim and outAnim that handleSpecialJump sets for bottom-push web
                // pages. Otherwise it slides in from the left with no exit animation.
                Util.overridePendingTransition(currActivity, this.args.getInt("inAnim", R.anim.push_left_in), this.args.getInt("outAnim", 0));
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null for non-fragment routes. It also returns null when instantiation or the cast
     * fails, after passing the Throwable to CrashHandler.throwCustomCrash.
     */
    public BaseFragment createFragment() {
        if (this.type != TYPE_FRAGMENT) {
            return null;
        }
        // The pluginweb_pub_search page, matched ignoring case, gets a PluginContext under
        // platForm; with null args nothing is added and the fragment gets null arguments.
        if ("pluginweb_pub_search".equalsIgnoreCase(this.pageId) && this.args != null) {
            this.args.putSerializable("platForm", new PluginContext("pluginweb_pub_search"));
        }
        try {
            BaseFragment fragment = (BaseFragment) this.targetClass.newInstance();
            fragment.setArguments(this.args);
            return fragment;
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
            return null;
        }
    }

    /**
     * Builds an explicit intent to targetClass with args as extras, and returns null for
     * non-activity routes. It applies the same platForm rule as createFragment.
     */
    public Intent createIntent(Activity context) {
        if (this.type != TYPE_ACTIVITY) {
            return null;
        }
        if ("pluginweb_pub_search".equalsIgnoreCase(this.pageId) && this.args != null) {
            this.args.putSerializable("platForm", new PluginContext("pluginweb_pub_search"));
        }
        Intent intent = new Intent(context, this.targetClass);
        if (this.args != null) {
            intent.putExtras(this.args);
        }
        return intent;
    }
}
