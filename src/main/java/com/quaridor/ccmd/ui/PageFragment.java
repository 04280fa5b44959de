/*
 * Hosts one UI page. The "target" in its JSON action argument names the page that ContentManager
 * builds, and that page is placed in a full-size vertical PercentLinearLayout. The lifecycle
 * drives the page: onStart registers it for selection changes, onStop pops selection state and
 * evicts the page cache, broadcasts are enabled on resume and disabled on pause, and a performance
 * trace runs from onCreateView to onResume. For a page with locationRequired, a permission request
 * or enable-location prompt runs at the end of the enter animation when the arguments name an
 * effect, and otherwise straight after the view is built. The host must implement
 * PageStateListener.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.firebase.perf.metrics.Trace;

import java.util.Objects;

import app.core.AppCache;
import app.core.ContentManager;
import app.core.DataStore;
import app.core.JsonData;
import app.core.SelectionState;
import analytics.LocationProvider;
import app.ui.ActionDispatcher;
import performance.PerformanceMonitor;

public class PageFragment extends Fragment {
	private final static String TAG = PageFragment.class.getSimpleName();
	private PageStateListener listener;
	private UiComponent page;
	private String target = "";
	private JsonData pageArguments;
	/**
	 * Set TRUE in onCreate and FALSE after the first onCreateView, then passed to the page as
	 * isFirstTimePageLoad.
	 */
	private Boolean firstLoad = Boolean.FALSE;
	/**
	 * Starts FALSE because firstLoad is FALSE when fields initialise; only onCreate can turn it
	 * on.
	 */
	private Boolean hasEffect = firstLoad;
	private LocationProvider locationProvider;
	private Trace trace;

	public interface PageStateListener {
		boolean isBusy();
	}

	/**
	 * The action string is stored unparsed under goToActionData, and onCreate turns it into
	 * pageArguments.
	 */
	public static PageFragment newInstance(String goToActionData) {
		PageFragment f = new PageFragment();
		Bundle args = new Bundle();
		args.putString("goToActionData", goToActionData);
		f.setArguments(args);
		return f;
	}

	public JsonData getPageArguments() {
		return pageArguments;
	}

	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public void setListener(PageStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that is not a PageStateListener fails the attach at once.
		if (!(context instanceof PageStateListener)) {
			throw new RuntimeException(context.toString() + " must implement " + PageStateListener.class.getSimpleName());
		}
		listener = (PageStateListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on every onCreate, so a recreated fragment builds its page as a first load again.
		firstLoad = Boolean.TRUE;
		locationProvider = new LocationProvider(getActivity());
		pageArguments = new JsonData(getArguments().getString("goToActionData"));

		// Either key routes the location check through the animation listener instead of
		// onCreateView.
		if (pageArguments.has("targetEffect") || pageArguments.has("sourceEffect")) {
			hasEffect = Boolean.TRUE;
		}
		target = pageArguments.getString("target");
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
		// Returning null keeps the default transition; onCreateView handles location for pages
		// without an effect.
		if (!hasEffect) {
			return null;
		}
		Animation anim = null;
		// Any load failure, such as a nextAnim of 0 with no resource, returns null, and the
		// location check then runs here instead.
		try {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The permission is requested only if the listener is not busy and permission
					// is missing. A busy listener, or permission already granted, leads to the
					// enable-location prompt instead.
					if (page != null && page.locationRequired) {
						if (listener != null && !(listener.isBusy()) && !locationProvider.hasLocationPermission()) {
							locationProvider.requestLocationPermission(null);
						} else {
							locationProvider.promptEnableLocation((CcmdActivity) getActivity());
						}
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		} catch (Exception ignored) {
			if (page != null && page.locationRequired) {
				if (listener != null && !(listener.isBusy()) && !locationProvider.hasLocationPermission()) {
					locationProvider.requestLocationPermission(null);
				} else {
					locationProvider.promptEnableLocation((CcmdActivity) getActivity());
				}
			}
		}
		return anim;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stopped in onResume, so it measures page building through to the page being shown.
		trace = PerformanceMonitor.getInstance().createTrace("PageFragment_trace : "+ target);
		trace.start();
			CcmdActivity activity = (CcmdActivity) getActivity();
			activity.setCurrentPageName(target);
			UiComponent.resetInstanceCounter(target);
			page = ContentManager.getInstance().getComponent(target, pageArguments, activity);
			LinearLayout parent = new PercentLinearLayout(getActivity(), null);
			PercentLinearLayout.LayoutParams params = new PercentLinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			parent.setLayoutParams(params);
			parent.setOrientation(LinearLayout.VERTICAL);
			// If the target builds no page, the fragment removes itself and the activity reloads
			// its content.
			if (page != null) {
				JsonData args = new JsonData();
				args.putBoolean("isFirstTimePageLoad", firstLoad);
				if (getArguments().containsKey("withPreviousState")) {
					args.putString("withPreviousState", getArguments().getString("withPreviousState"));
				}
				// The page is refreshed with the same args before its view is created.
				page.refresh(args);
				parent.addView(page.createViewInstance(activity, args));

				// Without a transition effect the location check is not run by the animation listener
				if (!hasEffect && page.locationRequired) {
					// listener is set in onAttach, which runs before onCreateView, so no null
					// check is made here.
					if (!listener.isBusy() && !locationProvider.hasLocationPermission()) {
						locationProvider.requestLocationPermission(null);
					} else {
						locationProvider.promptEnableLocation((CcmdActivity) getActivity());
					}
				}
			} else {
				getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
				((CcmdActivity) getActivity()).loadAppContent();
			}
			firstLoad = Boolean.FALSE;
			// The page cache is cleared after every view build, once the page has read from it.
			DataStore.getInstance().clearPageCache();
			return parent;
	}

	@Override
	public void onDestroy() {
		locationProvider.disconnectClient();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (page != null) {
			page.releaseView();
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (page != null) {
			page.clearView();
		}
		listener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		((CcmdActivity) Objects.requireNonNull(getActivity())).getTimer().cancel();
		DataStore.getInstance().disableBroadcast();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the action that opened this page as successful each time it resumes.
		ActionDispatcher.setActionStatus(pageArguments, "success");
		DataStore.getInstance().enableBroadcast();
		trace.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("AlreadyLoaded", true);
	}

	@Override
	public void onStart() {
		super.onStart();
		SelectionState.getInstance().addListener(page);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Each stop pops one selection state and evicts the "page" cache entry before the view is
		// redrawn.
		SelectionState.getInstance().popState();
		AppCache.AppCacheCompanion.getCache().evictCache("page");
		if (page != null) {
			page.redrawView();
		}
	}
}
