/*
 * Shows a model of type T, loaded from a URI or supplied as JSON or as an object, inside a
 * FrameLayout that subclasses fill through updateView. loadUri calls
 * ResourceModel.fetchModelAtUri, and its listener stores the model, marks it dirty and runs
 * handleModelDidLoad to refresh the menu, the title and the view; failures go to handleLoadFailed.
 * The URL, the title, the load time and the model (as JSON) are saved to the instance-state bundle
 * and restored in onCreate. Because of the dirty flag, a model that arrives before any view exists
 * is shown later by onCreateView or onStart.
 */
package com.welvatia.mobility.ui.fragments.resource;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.AuthFailureError;
import com.welvatia.mobility.R;
import com.welvatia.mobility.serialization.GsonContainer;
import com.welvatia.mobility.ui.models.ResourceFragmentModel;
import com.welvatia.mobility.ui.models.ResourceModel;
import com.welvatia.mobility.util.BrandingManager;
import com.welvatia.mobility.util.ToastUtils;
import com.welvatia.mobility.util.ViewUtils;

/**
 * Subclasses name the model class used for JSON parsing and draw the model into the frame; the
 * four onModel hooks are optional no-ops run around loads and refreshes.
 */
public abstract class ResourceFragment<T extends ResourceFragmentModel> extends Fragment {
	private static final String TAG = ResourceFragment.class.getName();
	private static final String URL_KEY = "UrlKey";
	private static final String TITLE_KEY = "TitleKey";
	private static final String MODEL_KEY = "ModelKey";
	private static final String MODEL_LOAD_DATE_KEY = "ModelLDKey";

	private Uri mUrl;
	private T mModel;
	private String mTitle;
	/**
	 * Uptime in milliseconds when a fetched model last arrived; 0 means no load time is known.
	 */
	private long mModelLoadedDate;
	/**
	 * Set by setModel and cleared at the end of a completed handleModelDidLoad; it tells
	 * onCreateView and onStart that the stored model has not yet been pushed to the view.
	 */
	private boolean mIsModelDirty;
	/**
	 * When true, loadUri shows the refresh indicator before fetching, and handleModelDidRefresh
	 * clears it after either success or failure.
	 */
	private boolean mIsRefreshing;
	/**
	 * Optional: both refresh handlers skip it when it is null.
	 */
	protected SwipeRefreshLayout mRefreshControl;
	/**
	 * Assigned in onActivityCreated only when the host is an ActionBarActivity; while it is null,
	 * title updates and title saving do nothing.
	 */
	protected ActionBar mActionBar;

	protected abstract void updateView(FrameLayout frameLayout);
	protected abstract Class<T> resourceClass();

	protected void onModelWillLoad() { }
	protected void onModelDidLoad() { }
	protected void onModelWillRefresh() { }
	protected void onModelDidRefresh() { }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opts in to options-menu callbacks, which invalidateMenuOption later asks the activity to
		// rebuild.
		this.setHasOptionsMenu(true);

		mIsRefreshing = false;

		// The title, model, and URL properties are retained across activity restarts.
		if (savedInstanceState != null) {
			final CharSequence retainedTitle = savedInstanceState.getCharSequence(TITLE_KEY);
			if (retainedTitle != null) {
				this.setTitle(retainedTitle.toString());
			}
			final String retainedUrl = savedInstanceState.getString(URL_KEY);
			if (retainedUrl != null) {
				mUrl = Uri.parse(retainedUrl);
			}

			final String retainedModel = savedInstanceState.getString(MODEL_KEY);
			if (retainedModel != null) {
				// No view exists yet, so setData only parses through resourceClass and marks the
				// model dirty; the load hooks and the redraw wait for onCreateView or onStart.
				this.setData(retainedModel);
			}

			// getLong yields 0 when the key was not saved, which matches the never-loaded value
			// skipped in onSaveInstanceState.
			mModelLoadedDate = savedInstanceState.getLong(MODEL_LOAD_DATE_KEY);
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (this.getActivity() instanceof ActionBarActivity) {
			mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		}
	}

	// In case fragment is destroyed and recreated, retain title, model and resource object url. Then we would
	// reload the model and refresh the UI.
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (mUrl != null) {
			savedInstanceState.putString(URL_KEY, mUrl.toString());
		}

		if (mModel != null) {
			// The model is saved as Gson JSON, so its fields must survive Gson serialisation;
			// onCreate reverses this through convertResourceJson.
			final String modelString = GsonContainer.getGson().toJson(mModel);
			savedInstanceState.putString(MODEL_KEY, modelString);
		}

		if (mModelLoadedDate != 0) {
			savedInstanceState.putLong(MODEL_LOAD_DATE_KEY, mModelLoadedDate);
		}

		// The title is read from the action bar rather than from mTitle, so it is saved only when
		// onActivityCreated found an action bar.
		if (mActionBar != null && mActionBar.getTitle() != null) {
			savedInstanceState.putCharSequence(TITLE_KEY, mActionBar.getTitle());
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Declared final, so subclasses draw only through updateView.
		final View view;
		// Without a model, an empty FrameLayout is returned and updateView is not called; the
		// model's arrival fills it.
		if (this.getModel() == null) {
			view = new FrameLayout(inflater.getContext());
		} else {
			// A dirty model arrived before the view existed. handleModelDidLoad runs the hooks,
			// menu and title now, and its own redraw finds getView still null, so the frame built
			// below is filled exactly once.
			if (this.hasModelChanged()) {
				this.handleModelDidLoad();
			}
			final FrameLayout frameLayout = new FrameLayout(inflater.getContext());
			view = frameLayout;
			this.updateView(frameLayout);
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		final long now = SystemClock.uptimeMillis();
		final long maxAge = 0;
		// With maxAge fixed at 0, expiryDate is 0 and the expiry test is false, so a fetch starts
		// only when no model is held; for example, a model loaded at uptime 5000 is not refetched
		// here.
		final long expiryDate = (maxAge == 0) ? 0 : mModelLoadedDate + maxAge;
		if (mModel == null || (maxAge != 0 && expiryDate != 0 && now >= expiryDate)) {
			this.loadUri();
		} else if (this.hasModelChanged()) {
			this.handleModelDidLoad();
		} else {
			this.invalidateMenuOption();
		}

		// A non-null model title overrides any title that was restored or set by the host.
		if (mModel != null && mModel.getTitle() != null) {
			this.setTitle(mModel.getTitle());
		}

		this.updateTitle();
	}

	private void handleModelWillLoad() {
		onModelWillLoad();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void handleModelDidLoad() {
		// Returns with all work skipped once the fragment is detached or being removed, which
		// leaves mIsModelDirty true.
		if (this.isDetached() || isRemoving()) {
			return;
		}

		this.onModelDidLoad();
		// The menu and the title need the activity; without it only the view redraw below is
		// attempted.
		if (this.getActivity() != null) {
			this.invalidateMenuOption();

			if (mModel.getTitle() != null) {
				this.setTitle(mModel.getTitle());
			}
			this.updateTitle();
		}

		// The frame is emptied before updateView, so the subclass always adds its views to a blank
		// frame.
		final FrameLayout frame = (FrameLayout) this.getView();
		if (frame != null) {
			frame.removeAllViews();
			updateView(frame);
		}

		mIsModelDirty = false;
	}

	/**
	 * An AuthFailureError opens a 401 dialog whose action retries loadUri; any other failure shows
	 * a toast, using the formatted message when a throwable is given and the no-message string
	 * when it is null.
	 */
	void handleLoadFailed(final Throwable throwable) {
		if (throwable != null && throwable.getLocalizedMessage() != null) {
			Log.i(TAG, throwable.getLocalizedMessage());
		}

		if (throwable instanceof AuthFailureError) {
			if (this.getActivity() != null) {
				ViewUtils.create401ErrorDialog(this.getActivity(), new Runnable() {
					@Override
					public void run() {
						loadUri();
					}
				});
			}
		} else {
			if (this.getActivity() != null) {
				String message = this.getActivity().getString(R.string.mf_error_ErrorLoadingScreen);

				if (throwable != null) {
					message = String.format(message, throwable.getLocalizedMessage());
				} else {
					message = this.getActivity().getString(R.string.mf_error_ErrorLoadingScreenNoMessage);
				}

				ToastUtils.makeText(this.getActivity(), message);
			}
		}
	}

	private void handleModelWillRefresh() {
		if (mRefreshControl != null) {
			mRefreshControl.setRefreshing(true);

			final int defaultColor = BrandingManager.getDefaultColorInt();
			// The indicator cycles between the brand colour and white.
			mRefreshControl.setColorSchemeColors(defaultColor, Color.WHITE, defaultColor, Color.WHITE);
		}
		this.onModelWillRefresh();
	}

	private void handleModelDidRefresh() {
		// Cleared first, so a hook that starts a new refresh is not undone by this one.
		mIsRefreshing = false;
		if (mRefreshControl != null) {
			mRefreshControl.setRefreshing(false);
		}
		this.onModelDidRefresh();
	}

	private void loadUri() {
		// No URL or local model set, just set a blank content view.
		if (mUrl == null && mModel == null) {
			final FrameLayout frame = (FrameLayout) this.getView();
			if (frame != null) {
				frame.removeAllViews();
				updateView(frame);
			}
		} else {
			// The refresh indicator starts before the request, so it shows for the whole fetch.
			if (mIsRefreshing) {
				handleModelWillRefresh();
			}

			// If mUrl is null but a model exists, fetchModelAtUri returns without calling either
			// callback. File URIs call back before this call returns.
			ResourceModel.fetchModelAtUri(resourceClass(), mUrl, new ResourceModel.ResourceModelListener<T>() {
				@Override
				public void modelLoaded(final T model) {
					handleModelWillLoad();
					// Records the uptime that onStart's expiry check compares against.
					mModelLoadedDate = SystemClock.uptimeMillis();
					setModel(model);
					handleModelDidLoad();

					// The refresh ends only after the redraw, both here and on failure.
					if (mIsRefreshing) {
						handleModelDidRefresh();
					}
				}

				@Override
				public void modelLoadFailed(final Throwable throwable) {
					handleLoadFailed(throwable);

					if (mIsRefreshing) {
						handleModelDidRefresh();
					}
				}
			});
		}
	}

	/*
	 * Only invalidate the menu if this fragment is not nested inside
	 * another fragment.
	 */
	private void invalidateMenuOption() {
		if (this.getParentFragment() == null) {
			// Needs an attached activity; handleModelDidLoad checks this first, and onStart runs
			// while the fragment is attached.
			this.getActivity().invalidateOptionsMenu();
		}
	}

	/*
	 * Update the title in the action bar.
	 */
	void updateTitle() {
		// Needs an attached activity. The title is applied only when a NavigationDrawerFragment is
		// registered under its TAG, an action bar exists and mTitle is non-null.
		final FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
		final NavigationDrawerFragment navDrawerFrag = (NavigationDrawerFragment) fragmentManager
				.findFragmentByTag(NavigationDrawerFragment.TAG);

		if (mActionBar != null && navDrawerFrag != null && mTitle != null) {
			mActionBar.setTitle(mTitle);
		}
	}

	public void setData(final String modelJson) {
		final T jsonParsedModel = GsonContainer.convertResourceJson(resourceClass(), modelJson);
		this.setData(jsonParsedModel);
	}

	public void setData(final T data) {
		// Without a view only the model is stored and marked dirty, and the load hooks and redraw
		// wait for onCreateView or onStart; with a view both run at once.
		final boolean valid = this.getView() != null;
		if (valid) {
			this.handleModelWillLoad();
		}

		this.setModel(data);

		if (valid) {
			this.handleModelDidLoad();
		}
	}

	public void setTitle(final String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public T getModel() {
		return mModel;
	}


	private void setModel(final T model) {
		// Every model change sets the dirty flag, so a later onCreateView or onStart redraws any
		// model that no load handler has shown.
		mModel = model;
		mIsModelDirty = true;
	}

	public Uri getUrl() {
		return mUrl;
	}

	public void setUrl(final Uri url) {
		// Setting the URL does not fetch; onStart loads only when no model is held.
		mUrl = url;
	}

	boolean hasModelChanged() {
		return mIsModelDirty;
	}
}
