/*
 * Hosts the tabbed main screen: a ViewPager backed by MainPagerAdapter, linked to a TabLayout,
 * with back, share and done buttons in a header. Fragments report through MessageListener. The
 * activity either handles a message itself, by finishing or showing the back button, or passes it
 * to the adapter, which owns the per-tab back stacks, action-bar updates and refreshes.
 * pagerAdapter is set in setupViews during onCreate, and every listener and callback dereferences
 * it.
 */
package com.solmemex.calltimer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solmemex.calltimer.fragment.ConstraintsSettingsFragment;
import com.solmemex.calltimer.fragment.MainSetupFragment;
import com.solmemex.calltimer.model.Extras;
import com.solmemex.calltimer.model.MessageListener;
import com.solmemex.calltimer.util.CrashReporter;

public class MainActivity extends Activity implements MessageListener {
	
	/**
	 * Null until setupPager runs from onCreate.
	 */
	private MainPagerAdapter pagerAdapter = null;
	private void setupPager(ViewPager viewPager) {
		pagerAdapter = new MainPagerAdapter(getFragmentManager(), this);

		viewPager.setAdapter(pagerAdapter);
	}

	private void setupViews() {
		setupPager((ViewPager) findViewById(R.id.viewpager));
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager((ViewPager) findViewById(R.id.viewpager));
		((ViewPager) findViewById(R.id.viewpager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the header in step with the newly selected tab.
				pagerAdapter.updateActionBar(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Pops the back stack of the tab currently shown; the return value is ignored
				// here, unlike in onKeyDown.
				pagerAdapter.popBackStack(((TabLayout) findViewById(R.id.tabs)).getSelectedTabPosition());
			}
		});

		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Fills the share text's format placeholder with a line separator followed by the
				// store link for this package name.
				String shareBody = String.format(
						MainActivity.this.getString(R.string.shareApplicationText),
						System.getProperty("line.separator")
								+ Uri.parse("https://market.android.com/details?id=" + MainActivity.this.getPackageName()));
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_share_subject));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
			}
		});

		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				// Defaults to false; with the timer switch off a toast asks the user to enable it,
				// but the fragment is refreshed either way.
				boolean mode = preferences.getBoolean(
						getString(R.string.pref_key_start_stop_call_timer),
						false);
				if (!mode) {
					Toast.makeText(MainActivity.this,
							"Please enable switch in setup tab",
							Toast.LENGTH_LONG).show();
				}
				pagerAdapter.refreshFragment();
			}
		});
		// Dismisses the notification whose action launched this activity; hasExtra keeps the
		// default 0 from ever reaching cancel.
		if (getIntent().hasExtra(Extras.notificationIdKey)) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(getIntent().getIntExtra(Extras.notificationIdKey, 0));
		}
	}

	public void showBackButton() {
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onMessage(String message) {
		// A message naming MainSetupFragment closes the activity; all others go to the adapter.
		if (message.equals(MainSetupFragment.class.getName())) {
			finish();
		} else {
			pagerAdapter.onMessage(message);
		}
	}

	@Override
	public void onMessageWithCode(String message, int code) {
		// ConstraintsSettingsFragment messages also reveal the back button before the adapter sees
		// them.
		if (message.equals(ConstraintsSettingsFragment.class.getName())) {
			showBackButton();
		}
		pagerAdapter.onMessageWithCode( message,
				code);
	}

	/**
	 * INVISIBLE keeps the button's space in the header, unlike hideDoneButton, which uses GONE.
	 */
	public void hideBackButton() {
		findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
	}

	public void showDoneButton() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.btnShare)
				.getLayoutParams();
		// A value of 0 removes the ALIGN_PARENT_RIGHT rule, so the share button no longer pins to
		// the right edge while the done button is visible.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		findViewById(R.id.btnShare).setLayoutParams(layoutParams);

		findViewById(R.id.btnDone).setVisibility(View.VISIBLE);
	}

	public void hideDoneButton() {
		findViewById(R.id.btnDone).setVisibility(View.GONE);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.btnShare)
				.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 1 reach the adapter, with data passed as received.
		if (requestCode == 1) {
			pagerAdapter.handleIntent(data);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		setupViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first pops the current tab's fragment stack; only when nothing was popped does
			// it finish the activity.
			if (pagerAdapter.popBackStack(((TabLayout) findViewById(R.id.tabs)).getSelectedTabPosition())) {
			    return true;
			}

			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Installs CrashReporter as the process default handler once; the instanceof check keeps
		// repeated onStart calls from replacing it.
		Object handler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(handler instanceof CrashReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
		}
	}

}
