/*
 * Runs a three-page pager in which each page drills into nested settings screens by swapping its
 * one fragment in place, rather than by adding pages. When a message arrives through
 * MessageListener, the adapter pushes a code for the current screen onto that page's back stack.
 * It then removes the current fragment, builds the next one and calls notifyDataSetChanged.
 * getItemPosition then reports the old fragment as POSITION_NONE, so the pager asks getItem for
 * the new one. popBackStack undoes one step by popping a code and rebuilding the screen it names.
 * The context must be a MainActivity, because the back and done buttons are toggled on it
 * throughout.
 */
package com.solmemex.calltimer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.solmemex.calltimer.fragment.AlertsSettingsFragment;
import com.solmemex.calltimer.fragment.ConstraintsSettingsFragment;
import com.solmemex.calltimer.fragment.ContactFilterFragment;
import com.solmemex.calltimer.fragment.ContactListFragment;
import com.solmemex.calltimer.fragment.IncludedContactsFragment;
import com.solmemex.calltimer.fragment.ContactsSettingsFragment;
import com.solmemex.calltimer.fragment.ExcludeNumbersFragment;
import com.solmemex.calltimer.fragment.IncludeNumbersFragment;
import com.solmemex.calltimer.fragment.MainSetupFragment;
import com.solmemex.calltimer.fragment.PrefixExcludedFragment;
import com.solmemex.calltimer.fragment.PrefixIncludedFragment;
import com.solmemex.calltimer.fragment.RedialPreferenceFragment;
import com.solmemex.calltimer.fragment.SoundSettingsFragment;
import com.solmemex.calltimer.fragment.TimeConstraintsFragment;
import com.solmemex.calltimer.model.MessageListener;

import java.util.Stack;

class MainPagerAdapter extends FragmentStatePagerAdapter implements MessageListener {
    /**
     * Cast to MainActivity in most methods, so any other Context type fails with
     * ClassCastException; getPageTitle also uses it to resolve string resources.
     */
    private Context context = null;

    // Back-stack entries telling which screen to restore when a page navigates back
    private final int setupScreenCode = 49;
    /**
     * Only compared for equality in popBackStack, so each value just has to differ from the other
     * codes that can sit on the same stack.
     */
    private final int alertsScreenCode = 50;
    private final int constraintsScreenCode = 52;
    private final int contactsScreenCode = 53;
    private final int includeNumbersScreenCode = 54;
    private final int excludeNumbersScreenCode = 55;

    /**
     * Kept so every swap can explicitly remove the outgoing fragment before getItem hands the
     * pager its replacement.
     */
    private final FragmentManager fragmentManager;

    /**
     * Current fragment of pages 0, 1 and 2; null until getItem first builds the page's root
     * screen, then replaced in place on every navigation step.
     */
    private Fragment firstFragment;
    private Fragment secondFragment;
    private Fragment thirdFragment;

    /**
     * One stack per page of codes for screens left behind; an empty stack means the page shows its
     * root screen and needs no back button.
     */
    private Stack<Integer> firstBackStack = new Stack<>();
    private Stack<Integer> secondBackStack = new Stack<>();
    private Stack<Integer> thirdBackStack = new Stack<>();


    MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
    }

    /**
     * Shows the done button as a side effect; updateActionBar treats this screen, like the contact
     * picker and prefix screens, as one that carries the done button.
     */
    private Fragment createTimeConstraintsFragment() {
        ((MainActivity) context).showDoneButton();
        return new TimeConstraintsFragment();
    }

    private Fragment createContactsFragment() {
        return ContactsSettingsFragment.newInstance();
    }

    /**
     * Code 1 gives the include screen and any other value the exclude screen; the callers here
     * pass 1 or 2.
     */
    private Fragment createNumbersFragment(int code) {
        return code == 1 ? new IncludeNumbersFragment() : new ExcludeNumbersFragment();
    }

    /**
     * Same 1-versus-other choice as createNumbersFragment, and also shows the done button.
     */
    private Fragment createPrefixListFragment(int code) {
        ((MainActivity) context).showDoneButton();
        return code == 1 ? new PrefixIncludedFragment() : new PrefixExcludedFragment();
    }

    private MainSetupFragment createRootFragment() {
        return new MainSetupFragment();
    }

    private Fragment createAlertsFragment() {
        return new AlertsSettingsFragment();
    }

    /**
     * Code 1 gives the included-contacts picker and any other value the contact filter; also shows
     * the done button.
     */
    private Fragment createContactPickerFragment(int code) {
        ((MainActivity) context).showDoneButton();
        return code == 1 ? new IncludedContactsFragment() : new ContactFilterFragment();
    }

    /**
     * Only page 2 can hold the editing screens, so only thirdFragment is checked; any other
     * fragment there, or null, makes this a no-op.
     */
    void refreshFragment() {
        if (thirdFragment instanceof IncludedContactsFragment) {
            ((IncludedContactsFragment) thirdFragment).saveSelection();
        } else if (thirdFragment instanceof ContactFilterFragment) {
            ((ContactFilterFragment) thirdFragment).saveSelection();
        } else if (thirdFragment instanceof PrefixIncludedFragment) {
            ((PrefixIncludedFragment) thirdFragment).saveIncludedPrefixes();
        } else if (thirdFragment instanceof PrefixExcludedFragment) {
            ((PrefixExcludedFragment) thirdFragment).saveExcludedPrefixes();
        } else if (thirdFragment instanceof TimeConstraintsFragment) {
            ((TimeConstraintsFragment) thirdFragment).saveConstraints();
        }
    }

    /**
     * An Intent result reaches the third page only when it currently holds a ContactListFragment;
     * otherwise it is dropped.
     */
    void handleIntent(Intent data) {
        if (thirdFragment instanceof ContactListFragment) {
            ((ContactListFragment) thirdFragment).onLoaderResult(data);
        }
    }

    @Override
    public void onMessage(String className) {
        // A message from any of the five done-button screens steps page 2 back once; names of
        // other classes are ignored.
        if (className.equals(TimeConstraintsFragment.class.getName()) || className.equals(PrefixIncludedFragment.class.getName()) ||
                className.equals(IncludedContactsFragment.class.getName()) || className.equals(PrefixExcludedFragment.class.getName()) ||
                className.equals(ContactFilterFragment.class.getName())) {
            popBackStack(2);
        }
    }

    /**
     * className names the screen that was tapped and code names the option. The steps run in
     * order: push the code of the screen being left, remove it, build the next one, then notify.
     * For example, ConstraintsSettingsFragment with code 1 pushes 52 and swaps in
     * TimeConstraintsFragment, and getItemPosition then returns POSITION_NONE for the old
     * fragment.
     */
    @Override
    public void onMessageWithCode(String className, int code) {
        if (className.equals(ConstraintsSettingsFragment.class.getName())) {
            thirdBackStack.push(constraintsScreenCode);
            fragmentManager.beginTransaction().remove(thirdFragment).commit();
            if (code == 0) {
                thirdFragment = createContactsFragment();
            } else if (code == 1) {
                thirdFragment = createTimeConstraintsFragment();
            }
            notifyDataSetChanged();
        } else if (className.equals(ContactsSettingsFragment.class.getName())) {
            thirdBackStack.push(contactsScreenCode);
            fragmentManager.beginTransaction().remove(thirdFragment).commit();
            if (code == 0) {
                thirdFragment = createNumbersFragment(1);
            } else if (code == 1) {
                thirdFragment = createNumbersFragment(2);
            }
            notifyDataSetChanged();
        } else if (className.equals(IncludeNumbersFragment.class.getName())) {
            thirdBackStack.push(includeNumbersScreenCode);
            fragmentManager.beginTransaction().remove(thirdFragment).commit();
            // Both number screens send 1 and 2 rather than 0 and 1, matching what
            // IncludeNumbersFragment and ExcludeNumbersFragment send.
            if (code == 1) {
                thirdFragment = createContactPickerFragment(1);
            } else if (code == 2) {
                thirdFragment = createPrefixListFragment(1);
            }
            notifyDataSetChanged();
        } else if (className.equals(ExcludeNumbersFragment.class.getName())) {
            thirdBackStack.push(excludeNumbersScreenCode);
            fragmentManager.beginTransaction().remove(thirdFragment).commit();
            if (code == 1) {
                thirdFragment = createContactPickerFragment(2);
            } else if (code == 2) {
                thirdFragment = createPrefixListFragment(2);
            }

            notifyDataSetChanged();
        } else if (className.equals(MainSetupFragment.class.getName())) {
            ((MainActivity) context).showBackButton();
            // Page 0 has one deeper screen; the pushed code lets popBackStack rebuild
            // MainSetupFragment when leaving RedialPreferenceFragment.
            firstBackStack.push(setupScreenCode);
            fragmentManager.beginTransaction().remove(firstFragment).commit();
            firstFragment = new RedialPreferenceFragment();
            notifyDataSetChanged();
        } else if (className.equals(AlertsSettingsFragment.class.getName())) {
            ((MainActivity) context).showBackButton();
            // Page 1 likewise has one deeper screen; the code brings back AlertsSettingsFragment
            // on back. The code sent by AlertsSettingsFragment is not checked.
            secondBackStack.push(alertsScreenCode);
            fragmentManager.beginTransaction().remove(secondFragment).commit();
            secondFragment = new SoundSettingsFragment();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true when a step was undone, and false when the page's stack is empty or the page is
     * not 0 to 2, so a caller can tell whether back was consumed. The done button is hidden even
     * when false is returned.
     */
    boolean popBackStack(int page) {
        ((MainActivity) context).hideDoneButton();
        if (page == 0) {
            if (!firstBackStack.isEmpty()) {
                int code = firstBackStack.pop();
                fragmentManager.beginTransaction().remove(firstFragment).commit();
                if (code == setupScreenCode) {
                    firstFragment = createRootFragment();
                }
                notifyDataSetChanged();
                // Once the last code is popped, the page is back at its root screen, so the back
                // button goes away.
                if (firstBackStack.empty()) {
                    ((MainActivity) context).hideBackButton();
                }
                return true;
            } else {
                return false;
            }
        } else if (page == 1) {
            if (!secondBackStack.isEmpty()) {
                int code = secondBackStack.pop();
                fragmentManager.beginTransaction().remove(secondFragment).commit();
                if (code == alertsScreenCode) {
                    secondFragment = createAlertsFragment();
                }
                notifyDataSetChanged();
                if (secondBackStack.empty()) {
                    ((MainActivity) context).hideBackButton();
                }
                return true;
            } else {
                return false;
            }
        } else if (page == 2) {
            if (!thirdBackStack.isEmpty()) {
                // Example: Constraints to Contacts to IncludeNumbers leaves the stack at [52, 53].
                // Popping 53 rebuilds ContactsSettingsFragment and keeps the back button. Popping
                // 52 then rebuilds ConstraintsSettingsFragment, empties the stack and hides the
                // back button.
                int code = thirdBackStack.pop();
                fragmentManager.beginTransaction().remove(thirdFragment).commit();
                if (code == constraintsScreenCode) {
                    thirdFragment = new ConstraintsSettingsFragment();
                } else if (code == contactsScreenCode) {
                    thirdFragment = createContactsFragment();
                } else if (code == includeNumbersScreenCode) {
                    thirdFragment = createNumbersFragment(1);
                } else if (code == excludeNumbersScreenCode) {
                    thirdFragment = createNumbersFragment(2);
                }
                notifyDataSetChanged();
                if (thirdBackStack.empty()) {
                    ((MainActivity) context).hideBackButton();
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Expects the index of the page now shown. The back button follows that page's stack, and the
     * done button appears only on page 2 while one of the five editing screens is there. Other
     * indexes change nothing.
     */
    void updateActionBar(int current) {
        if (current == 0) {
            if (firstBackStack.empty()) {
                ((MainActivity) context).hideBackButton();
            } else {
                ((MainActivity) context).showBackButton();
            }
            ((MainActivity) context).hideDoneButton();
        } else if (current == 1) {
            ((MainActivity) context).hideDoneButton();
            if (secondBackStack.empty()) {
                ((MainActivity) context).hideBackButton();
            } else {
                ((MainActivity) context).showBackButton();
            }
        } else if (current == 2) {
            if (thirdBackStack.empty()) {
                ((MainActivity) context).hideBackButton();
            } else {
                ((MainActivity) context).showBackButton();
            }
            if ((thirdFragment instanceof IncludedContactsFragment) || (thirdFragment instanceof ContactFilterFragment) || (thirdFragment instanceof PrefixIncludedFragment) || (thirdFragment instanceof PrefixExcludedFragment) || (thirdFragment instanceof TimeConstraintsFragment)) {
                ((MainActivity) context).showDoneButton();
            } else {
                ((MainActivity) context).hideDoneButton();
            }
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    /**
     * Builds each page's root screen lazily on first request; after that it returns whatever the
     * field holds, which is the swapped-in screen after navigation. Every position other than 0
     * and 1 maps to page 2.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (position == 0) {
            if (firstFragment == null) {
                firstFragment = createRootFragment();
            }
            fragment = firstFragment;
        } else if (position == 1) {
            if (secondFragment == null) {
                secondFragment = createAlertsFragment();
            }
            fragment = secondFragment;
        } else {
            if (thirdFragment == null) {
                thirdFragment = new ConstraintsSettingsFragment();
            }
            fragment = thirdFragment;
        }
        return fragment;
    }

    /**
     * FragmentStatePagerAdapter keeps a fragment unless POSITION_NONE is returned. Each pair here
     * is one old-to-new swap made by onMessageWithCode or popBackStack, listed in both directions.
     * Any new transition needs its own pair, or the pager keeps the stale fragment.
     */
    @Override
    public int getItemPosition(Object object) {
        if ((object instanceof AlertsSettingsFragment) && (secondFragment instanceof SoundSettingsFragment))
            return POSITION_NONE;
        if ((object instanceof SoundSettingsFragment) && (secondFragment instanceof AlertsSettingsFragment))
            return POSITION_NONE;
        if ((object instanceof MainSetupFragment) && (firstFragment instanceof RedialPreferenceFragment))
            return POSITION_NONE;
        if ((object instanceof RedialPreferenceFragment) && (firstFragment instanceof MainSetupFragment))
            return POSITION_NONE;
        if ((object instanceof ConstraintsSettingsFragment) && (thirdFragment instanceof ContactsSettingsFragment))
            return POSITION_NONE;
        if ((object instanceof ContactsSettingsFragment) && (thirdFragment instanceof ConstraintsSettingsFragment))
            return POSITION_NONE;
        if ((object instanceof ConstraintsSettingsFragment) && (thirdFragment instanceof TimeConstraintsFragment))
            return POSITION_NONE;
        if ((object instanceof TimeConstraintsFragment) && (thirdFragment instanceof ConstraintsSettingsFragment))
            return POSITION_NONE;
        if ((object instanceof ContactsSettingsFragment) && (thirdFragment instanceof IncludeNumbersFragment))
            return POSITION_NONE;
        if ((object instanceof IncludeNumbersFragment) && (thirdFragment instanceof ContactsSettingsFragment))
            return POSITION_NONE;
        if ((object instanceof ContactsSettingsFragment) && (thirdFragment instanceof ExcludeNumbersFragment))
            return POSITION_NONE;
        if ((object instanceof ExcludeNumbersFragment) && (thirdFragment instanceof ContactsSettingsFragment))
            return POSITION_NONE;
        if ((object instanceof ExcludeNumbersFragment) && (thirdFragment instanceof ContactFilterFragment))
            return POSITION_NONE;
        if ((object instanceof ContactFilterFragment) && (thirdFragment instanceof ExcludeNumbersFragment))
            return POSITION_NONE;
        if ((object instanceof IncludeNumbersFragment) && (thirdFragment instanceof IncludedContactsFragment))
            return POSITION_NONE;
        if ((object instanceof IncludedContactsFragment) && (thirdFragment instanceof IncludeNumbersFragment))
            return POSITION_NONE;
        if ((object instanceof IncludeNumbersFragment) && (thirdFragment instanceof PrefixIncludedFragment))
            return POSITION_NONE;
        if ((object instanceof PrefixIncludedFragment) && (thirdFragment instanceof IncludeNumbersFragment))
            return POSITION_NONE;
        if ((object instanceof ExcludeNumbersFragment) && (thirdFragment instanceof PrefixExcludedFragment))
            return POSITION_NONE;
        if ((object instanceof PrefixExcludedFragment) && (thirdFragment instanceof ExcludeNumbersFragment))
            return POSITION_NONE;
        return POSITION_UNCHANGED;
    }

    @Override
    public CharSequence getPageTitle(int page) {
        // Pages 0 to 2 map to their section title strings; any other index gets an empty title.
        String title;
        switch (page) {
            case 0:
                title = context.getString(R.string.title_section1);
                break;
            case 1:
                title = context.getString(R.string.title_section2);
                break;
            case 2:
                title = context.getString(R.string.title_section3);
                break;
            default:
                title = "";
        }
        return title;
    }
}
