/*
 * Runs the in-call screen as a passive view: every button click, touch on either video surface and
 * drag over the parent layout goes to the CallContract presenter, and the presenter calls back the
 * view methods here to tint icons, switch visibility and load web content. Views are looked up and
 * listeners attached in onActivityCreated, where an AndroidVideoWindowImpl is also built over the
 * render and preview surfaces and hands each surface to the presenter once it is ready. The
 * presenter has to be set through attachPresenter or setPresenter before the fragment resumes,
 * because onResume2 and the listeners use it without a null check. onDestroyView tells the
 * presenter, detaches the render touch listener and releases the video window.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class CallFragment extends BaseFragment2 implements CallContract.CallView {

	private ImageView dolbyIcon;

	private SurfaceView videoRenderSurface;

	private SurfaceView videoPreviewSurface;

	private Button transferButton;

	private ImageView muteIcon;

	private ImageView videoIcon;

	private ImageView transferIcon;

	private ImageView speakerIcon;

	private ImageView holdIcon;

	private ImageView avatarIcon;

	private LinearLayout callOptions;

	private LinearLayout iconLayout;

	private FrameLayout muteLayout;

	private FrameLayout videoLayout;

	private FrameLayout speakerLayout;

	private FrameLayout holdLayout;

	private FrameLayout endCallLayout;

	private FrameLayout dialpadLayout;

	private FrameLayout transferLayout;

	private FrameLayout placeHolder;

	private RelativeLayout callParent;

	private FloatingActionButton webFab;

	private WebView webView;

	/**
	 * Receives every user action; only onDestroyView checks it for null.
	 */
	private CallContract.CallPresenter presenter;

	/**
	 * Kept in a field so refreshVideoUi can detach and later re-attach the same listener.
	 */
	private View.OnClickListener videoClickListener;

	/**
	 * Created in onActivityCreated and released and cleared in onDestroyView.
	 */
	private AndroidVideoWindowImpl videoWindow;

	@Override
	public void attachPresenter(CallContract.CallPresenter presenter) {
		setPresenter((CallContract.CallPresenter) presenter);
	}

	@Override
	public Activity getHostActivity() {
		return super.getActivity();
	}

	/**
	 * The color travels in the arguments under "background:color" so onActivityCreated can read it
	 * back; passing 0 selects the fallback color there.
	 */
	public static CallFragment newInstance(int preferredColor) {
		CallFragment fragment = new CallFragment();

		Bundle args = new Bundle();
		args.putInt("background:color", preferredColor);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(AppResources3.LayoutRes.fragment_call, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is non-null here because onCreateView returned the inflated layout.
		callParent = (RelativeLayout) getView().findViewById(AppResources3.IdRes.rlCallParent);
		callOptions = (LinearLayout) getView().findViewById(AppResources3.IdRes.llCallOptions);
		placeHolder = (FrameLayout) getView().findViewById(AppResources3.IdRes.flPlaceHolder);
		iconLayout = (LinearLayout) getView().findViewById(AppResources3.IdRes.flIcon);
		muteLayout = (FrameLayout) getView().findViewById(AppResources3.IdRes.flMute);
		videoLayout = (FrameLayout) getView().findViewById(AppResources3.IdRes.flVideo);
		speakerLayout = (FrameLayout) getView().findViewById(AppResources3.IdRes.flSpeaker);
		holdLayout = (FrameLayout) getView().findViewById(AppResources3.IdRes.flHold);
		endCallLayout = (FrameLayout) getView().findViewById(AppResources3.IdRes.flEndCall);
		dialpadLayout = (FrameLayout) getView().findViewById(AppResources3.IdRes.flDialpad);
		transferLayout = (FrameLayout) getView().findViewById(AppResources3.IdRes.flTransfer);
		transferButton = (Button) getView().findViewById(AppResources3.IdRes.btnTransfer);
		muteIcon = (ImageView) getView().findViewById(AppResources3.IdRes.ivMute);
		videoIcon = (ImageView) getView().findViewById(AppResources3.IdRes.ivVideo);
		transferIcon = (ImageView) getView().findViewById(AppResources3.IdRes.ivTransfer);
		speakerIcon = (ImageView) getView().findViewById(AppResources3.IdRes.ivSpeaker);
		holdIcon = (ImageView) getView().findViewById(AppResources3.IdRes.ivHold);
		avatarIcon = (ImageView) getView().findViewById(AppResources3.IdRes.ivAvatar);
		videoRenderSurface = (SurfaceView) getView().findViewById(AppResources3.IdRes.videoSurface);
		videoPreviewSurface = (SurfaceView) getView().findViewById(AppResources3.IdRes.videoCaptureSurface);
		dolbyIcon = (ImageView) getView().findViewById(AppResources3.IdRes.ivDolby);

		// The preview surface is placed as a media overlay above the render surface, so the local
		// image stays visible on top of the remote video.
		videoRenderSurface.setZOrderOnTop(false);
		videoPreviewSurface.setZOrderOnTop(true);
		videoPreviewSurface.setZOrderMediaOverlay(true);

		muteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.toggleMute();
			}
		});

		videoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.toggleVideo();
			}
		};
		videoLayout.setOnClickListener(videoClickListener);

		speakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.toggleSpeaker();
			}
		});

		holdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.toggleHold();
			}
		});

		endCallLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.endCall();
			}
		});

		dialpadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.showDialpad();
			}
		});

		transferLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.startTransfer();
			}
		});
		// Both ready callbacks replace the surface fields with the surface they are given, so the
		// later listeners and size queries use those instances.
		videoWindow = new AndroidVideoWindowImpl(videoRenderSurface, videoPreviewSurface, new AndroidVideoWindowImpl.VideoWindowListener() {
			/**
			 * Call back called when the surface is created
			 *
			 * @param videoWindow video window where the video will be displayed
			 * @param surface video surface where the video is displayed
			 */
			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl videoWindow, SurfaceView surface) {
				presenter.setVideoWindow(videoWindow);
				videoRenderSurface = surface;
			}

			/**
			 * Call back called when the surface is created
			 *
			 * @param videoWindow video window where the video will be displayed
			 * @param surface preview surface where the video is displayed
			 */
			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl videoWindow, final SurfaceView surface) {
				videoPreviewSurface = surface;

				presenter.setPreviewSurface(videoPreviewSurface);
			}

			/**
			 * Call back called when the surface is about to be destroyed
			 *
			 * @param videoWindow video window where the video is recording
			 */
			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl videoWindow) {
			}

			/**
			 * Call back called when the surface is about to be destroyed
			 *
			 * @param videoWindow video window where the video is be displayed
			 */
			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl videoWindow) {
			}
		});
		// Every touch reaches onVideoSurfaceTouch; ACTION_UP is first also reported as a tap.
		// Returning true consumes the gesture, so the later move and up events keep arriving here.
		videoRenderSurface.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					presenter.onVideoSurfaceTapped();
				}

				presenter.onVideoSurfaceTouch(event);
				return true;
			}
		});
		videoPreviewSurface.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The presenter's result decides whether the preview consumes the touch and so
				// receives the rest of the gesture.
				return presenter.onPreviewTouch(event, videoPreviewSurface);
			}
		});

		callParent.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Drag events over the whole parent go to the presenter together with the preview
				// surface, which lets it reposition the preview within callParent.
				return presenter.onPreviewDrag(event, callParent, videoPreviewSurface);
			}
		});

		transferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onTransferButtonClicked();
			}
		});

		initWebView();

		webFab = (FloatingActionButton) getView().findViewById(AppResources3.IdRes.fabWeb);
		webFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onWebButtonClicked();
			}
		});

		// Bundle.getInt returns 0 for a missing key, so an absent argument and an explicit 0 both
		// fall back to the fixed color below.
		int preferredColor = getArguments().getInt("background:color");
		if (preferredColor == 0) {
			preferredColor = Color.parseColor("#5cabc6");
		}
		placeHolder.setBackgroundColor(preferredColor);
	}

	/**
	 * The overlay starts hidden and only appears through showWebPage or showWebOverlay;
	 * LOAD_NO_CACHE makes each load skip the cache.
	 */
	private void initWebView() {
		webView = (WebView) getView().findViewById(AppResources3.IdRes.wvInCall);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVisibility(View.GONE);
	}

	@Override
	public void onResume2() {
		super.onResume2();
		// The presenter resumes first, then the render surface is cast to GLSurfaceView and
		// resumed, and the avatar is loaded into its icon.
		presenter.onResume();
		((GLSurfaceView) videoRenderSurface).onResume();
		presenter.loadAvatar(avatarIcon);
	}

	@Override
	public void onPause2() {
		super.onPause2();
		// The GL render surface is paused only while the presenter reports video as shown.
		if (presenter.isVideoShown()) {
			((GLSurfaceView) videoRenderSurface).onPause();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The presenter may not have been set if the fragment is torn down early, hence the check.
		if (presenter != null) {
			presenter.onDestroy();
		}
		// Dropping the surface references lets them be collected along with the destroyed view
		// hierarchy.
		videoPreviewSurface = null;
		if (videoRenderSurface != null) {
			videoRenderSurface.setOnTouchListener(null);
			videoRenderSurface = null;
		}
		if (videoWindow != null) {
			videoWindow.release();
			videoWindow = null;
		}
	}

	public void setPresenter(CallContract.CallPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void hideVideo() {
		// The placeholder and avatar cover the video area; while the placeholder is visible
		// isLocked returns true.
		placeHolder.setVisibility(View.VISIBLE);
		avatarIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public void hidePreview() {
		// Hiding the placeholder makes isLocked return false; the avatar becomes INVISIBLE and
		// keeps its layout space.
		placeHolder.setVisibility(View.GONE);
		avatarIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean isLocked() {
		return placeHolder.getVisibility() == View.VISIBLE;
	}

	@Override
	public void refreshVideoUi() {
		// Blocks repeated video toggles: the click listener is removed and put back after one
		// second (one 1000 ms tick, then onFinish), so taps in between do nothing.
		videoLayout.setOnClickListener(null);
		new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				videoLayout.setOnClickListener(videoClickListener);
			}
		}.start();
	}

	@Override
	public int getWidth() {
		// Reports the render surface's laid-out size, which is 0 until the view has been measured
		// and laid out.
		return videoRenderSurface.getWidth();
	}

	@Override
	public int getHeight() {
		return videoRenderSurface.getHeight();
	}

	/**
	 * Enabling does not restore the tint. A following showPreview or showVideoSwitchControl call sets
	 * the color again.
	 */
	@Override
	public void setVideoVisible(boolean enabled) {
		videoLayout.setEnabled(enabled);
		if (!enabled) {
			AppUtils.tintDrawable(videoIcon.getDrawable(), ContextCompat.getColor(getActivity(), AppResources3.ColorRes.text_button_disabled));
		}
	}

	@Override
	public void hideControlsView() {
		callOptions.setVisibility(View.GONE);
		dolbyIcon.setVisibility(View.GONE);
	}

	@Override
	public void showControlsView() {
		callOptions.setVisibility(View.VISIBLE);
		// Unlike hideControlsView, showing the controls only shows the Dolby icon when the
		// presenter says Dolby is enabled.
		dolbyIcon.setVisibility(presenter.isDolbyEnabled() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showTransferMessage(String transferText) {
		transferButton.setText(transferText);
	}

	/**
	 * While the transfer button is visible, the transfer option itself is disabled and greyed.
	 * hideTransferPromptView reverses both.
	 */
	@Override
	public void showTransferPrompt() {
		transferButton.setVisibility(View.VISIBLE);
		transferLayout.setEnabled(false);
		AppUtils.tintDrawable(transferIcon.getDrawable(), ContextCompat.getColor(getActivity(), AppResources3.ColorRes.text_button_disabled));
	}

	@Override
	public void hideTransferPromptView() {
		transferButton.setVisibility(View.GONE);
		transferLayout.setEnabled(true);
		AppUtils.tintDrawable(transferIcon.getDrawable(), ContextCompat.getColor(getActivity(), android.R.color.white));
	}

	@Override
	public void showMuted() {
		// Icons follow one pattern: tinted with login_bg for the active state and white for the
		// inactive one.
		AppUtils.tintDrawable(muteIcon.getDrawable(), ContextCompat.getColor(getActivity(), AppResources3.ColorRes.login_bg));
	}

	@Override
	public void showUnmuted() {
		AppUtils.tintDrawable(muteIcon.getDrawable(), ContextCompat.getColor(getActivity(), android.R.color.white));
	}

	@Override
	public void showPreview() {
		AppUtils.tintDrawable(videoIcon.getDrawable(), ContextCompat.getColor(getActivity(), AppResources3.ColorRes.login_bg));
	}

	@Override
	public void showVideoSwitchControl() {
		AppUtils.tintDrawable(videoIcon.getDrawable(), ContextCompat.getColor(getActivity(), android.R.color.white));
	}

	@Override
	public void showSpeakerOn() {
		AppUtils.tintDrawable(speakerIcon.getDrawable(), ContextCompat.getColor(getActivity(), AppResources3.ColorRes.login_bg));
	}

	@Override
	public void showSpeakerOff() {
		AppUtils.tintDrawable(speakerIcon.getDrawable(), ContextCompat.getColor(getActivity(), android.R.color.white));
	}

	@Override
	public void enableConferenceControls() {
		// Enabling conference controls tints only the hold icon; nothing else changes here.
		AppUtils.tintDrawable(holdIcon.getDrawable(), ContextCompat.getColor(getActivity(), AppResources3.ColorRes.login_bg));
	}

	@Override
	public void disableConferenceControls() {
		AppUtils.tintDrawable(holdIcon.getDrawable(), ContextCompat.getColor(getActivity(), android.R.color.white));
	}

	@Override
	public void showIncomingUi() {
		// The null check covers calls that arrive before onActivityCreated has looked up the
		// views.
		if (dolbyIcon != null) {
			dolbyIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideIncomingUi() {
		if (dolbyIcon != null) {
			dolbyIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void setVideoSize(int width, int height) {
		// The values are written straight into the preview's layout params, and requestLayout
		// applies them on the next layout pass.
		videoPreviewSurface.getLayoutParams().width = width;
		videoPreviewSurface.getLayoutParams().height = height;
		videoPreviewSurface.requestLayout();
	}

	@Override
	public void setMuteEnabled(boolean enabled) {
		// As with setVideoVisible, re-enabling does not restore the tint; showMuted or showUnmuted
		// sets it again.
		muteLayout.setEnabled(enabled);
		if (!enabled) {
			AppUtils.tintDrawable(muteIcon.getDrawable(), ContextCompat.getColor(getActivity(), AppResources3.ColorRes.text_button_disabled));
		}
	}

	@Override
	public void showWebOverlay() {
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideWebOverlay() {
		webView.setVisibility(View.GONE);
	}

	@Override
	public void showWebPage(String webUrl, WebViewClient webViewClient) {
		// Shows both the web view and its button; clearWebOverlay hides both, while hideWebOverlay
		// hides only the web view.
		webView.setVisibility(View.VISIBLE);
		webFab.setVisibility(View.VISIBLE);
		webFab.setEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress callbacks can arrive after the fragment has detached, when
				// getActivity() returns null.
				if (getActivity() == null) {
					return;
				}
				// WebChromeClient reports progress from 0 to 100 and Activity.setProgress expects
				// 0 to 10000, so 50 percent becomes 5000.
				getActivity().setProgress(newProgress * 100);
			}
		});

		// The caller's client handles page navigation; it is set before loadUrl so that it sees
		// this load.
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(webUrl);
	}

	@Override
	public void clearWebOverlay() {
		webView.setVisibility(View.GONE);
		webFab.setVisibility(View.GONE);
	}
}
