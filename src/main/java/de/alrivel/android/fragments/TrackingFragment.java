/*
 * Shows a delivery's tracking on a map: it loads the tracking record, polls the delivery state,
 * downloads position ticks and animates a driver marker, either live or as a replay. Control
 * passes along a chain. getApiTrackingData builds trackingData and starts stateThread. Each state
 * response starts dataThread once, guarded by polling. Each tick response starts drawThread once,
 * guarded by drawing. drawThread feeds moveMarker, which posts map work to handler. The threads,
 * network callbacks and UI listeners all share the fields below without locking; only playing is
 * used as a monitor. initThreads must run before any thread is started, and since a Thread can run
 * only once, drawThread calls it again when it ends.
 */
package de.alrivel.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.TrackingData;
import de.alrivel.entity.TrackingTick;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the ARG_SDID argument to be set; onCreateView reads it from getArguments() with no null
 * check.
 */
public class TrackingFragment extends ArgumentFragment {

	/**
	 * The bundle argument which holds the sdid
	 */

	public static final String ARG_SDID = "sdid";
	/**
	 * Kept in a static field so it outlives this instance; onCreateView detaches it from any
	 * previous parent before inflating again, and onDestroy clears it.
	 */
	private static View rootView;
	private String sdid;
	private static final String API_URL = "https://tracker.example/api-tracker/1/";
	/**
	 * Fallback camera area spanning latitude 47 to 55 and longitude 5.5 to 15, used whenever the
	 * orderer location is null.
	 */
	private static LatLngBounds GERMANY_BOUNDS = LatLngBounds.builder()
			.include(new LatLng(55.0, 5.5))
			.include(new LatLng(47.0, 15.0)).build();

	/**
	 * All intervals below are in milliseconds and are passed straight to Thread.sleep.
	 */
	private static final int TICK_INTERVALL = 10000; // get new ticks every
														// 10 secs
	private static final int STATUS_INTERVALL_INITIAL = 5000; // get new states
																// every 5 secs
																// before 1100
	private static final int STATUS_INTERVALL_WHILE_TRACKING = 20000; // get
																		// new
																		// states
																		// every
																		// 20
																		// secs
																		// after
																		// 1100
	private static final int SPEED_CALCULATION_AVERAGE = 21; // tick count for
																// speed
																// calculation
	private static final int CAMERAMOVEMENT_MINIMUM_DISTANCE = 2; // minimum
																	// distance
																	// required
																	// to move
																	// camera

	private Thread stateThread, dataThread, drawThread;

	/**
	 * stopThreads is set by onStop and checked by every thread loop; exitThread tells drawThread
	 * whether a pass ended normally (true) or was cut short by a seek (false).
	 */
	private boolean stopThreads = false, exitThread, liveTracking;

	private GoogleMap map;

	private Marker startMarker, targetMarker, lastPositionMarker;
	private TrackingData trackingData;
	private TrackingTick lastPosition, lastCamMove;
	private Handler handler = new Handler();
	/**
	 * chase and autofocus choose how moveMarker moves the camera; userIntercept stops both after
	 * the user touches the map until a camera button is pressed again.
	 */
	private boolean userIntercept = false, autofocus = false, chase = true,
			drawing, replay = false, polling;

	private ImageButton toggleAutofocusCam, toggleChaseCam, toggleSpeedFast,
			toggleSpeedNormal, togglePlayPause, playReplay;

	/**
	 * Used both as the play/pause flag and as the monitor that drawThread waits on while paused.
	 */
	private final AtomicBoolean playing = new AtomicBoolean(true);

	private TextView durationTv, elapsedTv;

	private ImageView progressBar;
	private RelativeLayout trackingNotReadyContainer, liveContainer,
			replayContainer, replayLayer, touchLayer;
	private SeekBar seekBar;

	/**
	 * Replay speed multiplier: the draw loop sleeps 1000 / (drawFactor * 7) ms per tick, so 10
	 * gives 14 ms and 1 gives 142 ms.
	 */
	private int drawFactor = 10;
	private int currentSpeed = 0;
	/**
	 * Collects ticks drawn since the last speed calculation; it is cleared every
	 * SPEED_CALCULATION_AVERAGE ticks and when a replay pass ends.
	 */
	private List<TrackingTick> speedTicks = new ArrayList<TrackingTick>();

	private int state;
	/**
	 * All three are milliseconds of replay time, counted at 142 per tick; userTime holds a pending
	 * seek target, and 0 means no seek is pending.
	 */
	private long duration, elapsedTime, userTime;

	/**
	 * Wires up every control, then either configures the map and starts loading data, or, without
	 * Play services, hides the map and shows a fallback panel.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A view inflated earlier is still attached to its old parent and must be removed before
		// it can be returned again.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		try {
			rootView = inflater.inflate(R.layout.start_tracking, null, false);

			touchLayer = (RelativeLayout) rootView
					.findViewById(R.id.touchlayer);
			// Any touch on the overlay greys out both camera buttons and sets userIntercept, so
			// moveMarker stops moving the camera.
			touchLayer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					toggleChaseCam
							.setImageResource(R.drawable.center_car_inacitve);

					toggleAutofocusCam
							.setImageResource(R.drawable.auto_zoom_inactive);

					userIntercept = true;

					// Returning false leaves the event unconsumed, so the map below still gets the
					// gesture.
					return false;

				}
			});

			toggleAutofocusCam = (ImageButton) rootView
					.findViewById(R.id.autofocus);
			toggleAutofocusCam
					.setImageResource(R.drawable.auto_zoom_inactive);
			// Autofocus frames the driver and the orderer location together with 150 px padding,
			// and turns off chase mode.
			toggleAutofocusCam.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleAutofocusCam
							.setImageResource(R.drawable.auto_zoom_active);
					toggleChaseCam
							.setImageResource(R.drawable.center_car_inacitve);

					// The camera jumps only if a driver marker and tracking data already exist;
					// otherwise the mode is still set and applies on the next moveMarker.
					if (lastPositionMarker != null && trackingData != null) {

						LatLngBounds bounds = LatLngBounds
								.builder()
								.include(lastPositionMarker.getPosition())
								.include(trackingData.getOrdererLocation())
								.build();
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(
								bounds, 150));

					}

					autofocus = true;
					userIntercept = false;
					chase = false;

				}
			});

			toggleChaseCam = (ImageButton) rootView.findViewById(R.id.chase);
			toggleChaseCam.setImageResource(R.drawable.center_car_active);
			// Chase centres the camera on the last drawn position and keeps following later ticks.
			toggleChaseCam.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleChaseCam
							.setImageResource(R.drawable.center_car_active);
					toggleAutofocusCam
							.setImageResource(R.drawable.auto_zoom_inactive);
					
					if(lastPosition != null)
					map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
							lastPosition.latitude, lastPosition.longitude)));

					chase = true;
					userIntercept = false;
					autofocus = false;

				}
			});

			toggleSpeedFast = (ImageButton) rootView
					.findViewById(R.id.speed_fast);
			toggleSpeedFast.setImageResource(R.drawable.fastforward_active);
			// The fast and normal buttons only change drawFactor; the running draw loop picks up
			// the new value on its next sleep.
			toggleSpeedFast.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleSpeedFast
							.setImageResource(R.drawable.fastforward_active);
					toggleSpeedNormal
							.setImageResource(R.drawable.normal_speed_inactive);

					drawFactor = 10;

				}
			});

			toggleSpeedNormal = (ImageButton) rootView
					.findViewById(R.id.speed_normal);
			toggleSpeedNormal
					.setImageResource(R.drawable.normal_speed_inactive);
			toggleSpeedNormal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleSpeedNormal
							.setImageResource(R.drawable.normal_speed_active);
					toggleSpeedFast
							.setImageResource(R.drawable.fastforward_inactive);

					drawFactor = 1;

				}
			});

			togglePlayPause = (ImageButton) rootView
					.findViewById(R.id.playpause);
			togglePlayPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					pauseResume();

				}
			});

			durationTv = (TextView) rootView.findViewById(R.id.duration);
			elapsedTv = (TextView) rootView.findViewById(R.id.elapsed);

			replayLayer = (RelativeLayout) rootView
					.findViewById(R.id.replayLayer);
			// Consumes every touch so nothing under the replay overlay reacts while it is shown.
			replayLayer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// BLOCK HANDLERS
					return true;
				}
			});
			playReplay = (ImageButton) rootView
					.findViewById(R.id.playReplayButton);
			// When the replay flag is set, this starts the existing drawThread directly; otherwise
			// it starts dataThread, whose first tick response starts drawThread.
			playReplay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (replay) {

						drawThread.start();
						
					} else {
						
						dataThread.start();
					}

					replayLayer.setVisibility(View.GONE);
					togglePlayPause.setImageResource(R.drawable.pause);

				}
			});

			seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);

			// A seek works through two fields: progress is stored in userTime, and exitThread is
			// cleared so the running draw pass breaks out of its tick loop and restarts from the
			// userTime branch.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				// Clearing exitThread as soon as dragging starts makes the current pass stop at
				// its next tick.
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

					exitThread = false;

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					// Progress set by drawThread itself arrives with fromUser false and is
					// ignored, so only drags count as seeks.
					if (fromUser) {

						userTime = progress;
						exitThread = false;

					}

				}
			});

			replayContainer = (RelativeLayout) rootView
					.findViewById(R.id.replayContainer);
			liveContainer = (RelativeLayout) rootView
					.findViewById(R.id.liveContainer);

			progressBar = (ImageView) rootView.findViewById(R.id.progressBar);

			trackingNotReadyContainer = (RelativeLayout) rootView
					.findViewById(R.id.tracking_not_ready_container);

			sdid = (String) getArguments().get(ARG_SDID);

			final int googlePlayServicesAvailable = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getSherlockActivity());

			// The map is configured only once per instance and only when Play services report
			// SUCCESS; only then does data loading begin.
			if (map == null && googlePlayServicesAvailable == ConnectionResult.SUCCESS) {

				map = ((SupportMapFragment) getFragmentManager()
						.findFragmentById(R.id.map)).getMap();
				map.getUiSettings().setCompassEnabled(false);
				map.getUiSettings().setRotateGesturesEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				// The larger bottom padding keeps markers clear of the controls overlaid at the
				// bottom of the screen.
				map.setPadding(10, 10, 10, Utils.dp(60));

				getApiTrackingData();

			} else {

				// MAKE THE MAP INVISIBLE
				((SupportMapFragment) getFragmentManager().findFragmentById(
						R.id.map)).getView().setVisibility(View.GONE);

				// SHOW WORKAROUND CONTAINER
				ViewGroup playservicesContainer = (ViewGroup) rootView
						.findViewById(R.id.playservices_container);

				// SET UP BROWSER BUTTON
				final Button playservicesButtonBrowser = (Button) rootView
						.findViewById(R.id.playservices_button_browser);

				// SET UP PLAY SERVICE INSTALL BUTTON
				final Button playservicesButtonInstall = (Button) rootView
						.findViewById(R.id.playservices_button_install);

				// REMOVE PLAY SERVICE INSTALL BUTTON WHEN PLAY
				// STORE IS NOT INSTALLED
				if (!Utils.isGooglePlayStoreAvailable(getActivity())) {
					// Without the Play Store the install dialog has nothing to open, so only the
					// browser option stays visible.
					playservicesButtonInstall.setVisibility(View.GONE);
				}

				// OPEN DIALOG FOR PLAY SERVICE INSTALLATION WHEN CLICKED
				playservicesButtonInstall
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								GooglePlayServicesUtil.getErrorDialog(
										googlePlayServicesAvailable,
										getActivity(), 0).show();
							}
						});

				// BROWSER BUTTON CLICK
				playservicesButtonBrowser
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Opens the tracking page for this sdid in a browser, as an
								// alternative to the native map.
								String newUrl = "https://m.tracker.example/tracking/"
										+ sdid;

								final Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri.parse(newUrl));
								startActivity(intent);
							}
						});

				// SET THE MESSAGE VISIBLE
				playservicesContainer.setVisibility(View.VISIBLE);
				// Hiding the touch overlay keeps it from covering the fallback buttons.
				touchLayer.setVisibility(View.GONE);
			}

		} catch (InflateException e) {
			Log.e("Fehler passiert", e.toString());
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onNewArguments(Bundle args) {

	}

	@Override
	public void onStart() {
		super.onStart();

		stopThreads = false;

		// Threads that ended while the fragment was stopped are recreated and polling resumes.
		if (stateThread != null && state < TrackingData.DELIVERY_STATE_DESTINATION && !stateThread.isAlive()) {
			initThreads();
			stateThread.start();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		rootView = null;

	}

	@Override
	public void onStop() {
		super.onStop();

		// The thread loops see this flag only after their current sleep or request, so they can
		// run for up to one more interval after stopping.
		stopThreads = true;

	}

	/**
	 * Creates fresh, unstarted Thread objects for all three loops; callers must start them
	 * separately.
	 */
	private void initThreads() {

		stateThread = new Thread(new Runnable() {

			
			public void run() {

				do {

					getTrackingStatus();

					try {

						// Below PREPARATION the state is checked every 5 s; from PREPARATION on,
						// every 20 s. The loop ends once the state reaches DESTINATION.
						if (state < TrackingData.DELIVERY_STATE_PREPARATION)
							Thread.sleep(STATUS_INTERVALL_INITIAL);

						else
							Thread.sleep(STATUS_INTERVALL_WHILE_TRACKING);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} while (state < TrackingData.DELIVERY_STATE_DESTINATION && !stopThreads);

				Log.d("TrackingFragment.stateThread", "Stopping Thread!");

			}
		});

		// Each pass requests ticks newer than the last known timestamp and then sleeps 10 s; when
		// the delivery is over it makes exactly one pass.
		dataThread = new Thread(new Runnable() {

			
			public void run() {

				do {

					// The last timestamp is in milliseconds and the API start parameter is in
					// seconds, hence the division by 1000; the second argument switches to the
					// replay endpoint once the destination is reached.
					getTrackingData(
							trackingData.getLastTimestamp() / 1000,
							state >= TrackingData.DELIVERY_STATE_DESTINATION ? true : false);

					try {
						Thread.sleep(TICK_INTERVALL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} while (state < TrackingData.DELIVERY_STATE_DESTINATION && !stopThreads);

				Log.d("TrackingFragment.dataThread", "Stopping Thread!");

				polling = false;

			}
		});

		// Each pass chooses a tick list (live, from a seek, or full replay), then draws it one
		// tick at a time. A pass that finishes without a seek shows the replay overlay and ends
		// the thread.
		drawThread = new Thread(new Runnable() {

			
			public void run() {

				do {

					// Set at the start of every pass so that a seek, which clears it, can be
					// detected in the tick loop below.
					exitThread = true;

					elapsedTime = 0;

					List<TrackingTick> ticks = null;

					// Live mode draws only ticks newer than the last drawn position that are also
					// less than 30 s old, so after a pause it jumps ahead instead of replaying a
					// backlog.
					if (liveTracking) {

						exitThread = false;

						if (trackingData.size() > 0) {

							ticks = new ArrayList<TrackingTick>(
									trackingData.getTicks());
							List<TrackingTick> liveTicks = new ArrayList<TrackingTick>();

							for (TrackingTick trackingTick : ticks) {

								if (trackingTick.timestamp > lastPosition.timestamp
										&& trackingTick.timestamp + 30000 > System
												.currentTimeMillis())
									liveTicks.add(trackingTick);

							}

							ticks = liveTicks;

						}

					} else if (userTime > 0 && !liveTracking) {

						ticks = new ArrayList<TrackingTick>(
								trackingData.getTicks());
						// Skips ticks until their cumulative 142 ms replay time passes the seek
						// target; for userTime 1000, 7 ticks reach 994 and 8 reach 1136, so
						// drawing resumes at the eighth tick.
						List<TrackingTick> userScrollingTicks = new ArrayList<TrackingTick>();

						long elepsedTemp = 0;

						for (TrackingTick trackingTick : ticks) {

							elepsedTemp += 142;

							if (elepsedTemp > userTime)
								userScrollingTicks.add(trackingTick);

						}

						elapsedTime = userTime;
						seekBar.setProgress((int) userTime);

						ticks = userScrollingTicks;

						if (ticks.size() > 0)
							moveMarker(ticks.get(0));

						userTime = 0;

					} else {

						// A full replay starts over from the first tick with the seek bar at zero.
						seekBar.setProgress(0);
						ticks = new ArrayList<TrackingTick>(
								trackingData.getTicks());
					}

					if (ticks != null) {

						for (TrackingTick tick : ticks) {

							// In replay, a cleared exitThread means the user has started seeking,
							// so the rest of this pass is dropped and the outer loop starts a new
							// one.
							if (!exitThread && !liveTracking)
								break;

							moveMarker(tick);

							try {

								// While paused, the thread waits on playing until pauseResume sets
								// it true and calls notify; the loop re-checks the flag in case of
								// early wakeups.
								if (!playing.get()) {

									synchronized (playing) {

										while (!playing.get()) {

											playing.wait();
										}
									}
								}

								// 142 ms per tick matches the real sleep at normal speed, where
								// 1000 / (1 * 7) is 142, so the elapsed label and seek bar follow
								// replay time rather than wall time.
								elapsedTime += 142;

								if (getSherlockActivity() != null)
									getSherlockActivity().runOnUiThread(
											new Runnable() {

												
												public void run() {

													elapsedTv
															.setText(TrackingData.getMinuteStringFromTs(elapsedTime / 1000));
													seekBar.incrementProgressBy(142);

												}
											});

								// At drawFactor 10 this is 1000 / 70, which is 14 ms per tick.
								Thread.sleep(1000 / (drawFactor * 7));

							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}

					}

					// The pass ended without a seek, so the overlay is shown again to offer
					// another replay and the speed sample is reset.
					if (exitThread && getSherlockActivity() != null) {

						getSherlockActivity().runOnUiThread(new Runnable() {

							
							public void run() {
								replayLayer.setVisibility(View.VISIBLE);
								speedTicks.clear();
							}
						});

					}

				} while ((!exitThread || liveTracking) && !stopThreads);

				// The loop has ended, either because a replay pass finished without a seek or
				// because onStop set stopThreads.
				Log.d("TrackingFragment.drawThread", "Stopping Thread!");
				
				
				// RECREATE THE THREADS SO THEY CAN BE STARTED AGAIN
				initThreads();
				
				// Clearing drawing lets the next tick response start the new drawThread created by
				// initThreads above.
				drawing = false;

			}
		});

	}

	/**
	 * Flips the playing flag from the UI thread; notify is needed only when resuming, because
	 * pausing just makes drawThread block at its next tick.
	 */
	private void pauseResume() {

		if (playing.get()) {

			togglePlayPause.setImageResource(R.drawable.play);
			playing.set(false);

		} else {

			togglePlayPause.setImageResource(R.drawable.pause);
			playing.set(true);

			synchronized (playing) {
				playing.notify();
			}

		}

	}

	/**
	 * Places or moves the shop and destination markers, draws the driver at its last position, and
	 * frames the store and destination, or the fallback area when the orderer location is null.
	 */
	private void setUpMarker() {

		if (startMarker == null) {

			MarkerOptions startMarkerOptions = new MarkerOptions()
					.position(trackingData.getStoreLocation()).icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.shop));

			// The first time only, the driver's last position starts at the store with the
			// tracking start time, so the first moveMarker has a valid position.
			lastPosition = new TrackingTick(trackingData.getTrackingStart(),
					trackingData.getStoreLocation().latitude, trackingData
							.getStoreLocation().longitude, 0);

			startMarker = map.addMarker(startMarkerOptions);

		} else
			startMarker.setPosition(trackingData.getStoreLocation());

		moveMarker(lastPosition);

		LatLngBounds bounds;

		if (trackingData.getOrdererLocation() != null) {

			if (targetMarker == null) {

				MarkerOptions targetMarkerOptions = new MarkerOptions().position(
						trackingData.getOrdererLocation()).icon(
						BitmapDescriptorFactory.fromResource(R.drawable.destination));

				targetMarker = map.addMarker(targetMarkerOptions);

			} else
				targetMarker.setPosition(trackingData.getOrdererLocation());

			bounds = LatLngBounds.builder()
					.include(trackingData.getStoreLocation())
					.include(trackingData.getOrdererLocation()).build();
		} else
			bounds = GERMANY_BOUNDS;

		// Any exception from this camera move is swallowed.
		try {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
		} catch (Exception ex) {
		}
		;

	}

	/**
	 * Draws one tick: it updates the driver marker, moves the camera by mode, and every 21 ticks
	 * sets a speed title. The map work runs on the handler's thread, while the early return runs
	 * on the caller's thread.
	 */
	private void moveMarker(final TrackingTick tick) {

		// Repeats of the last position, once the camera has moved at least once, and ticks at
		// exactly 0,0 are not drawn; lastPosition is still updated.
		if ((lastCamMove != null && tick.equals(lastPosition))
				|| (tick.latitude == 0.0 && tick.longitude == 0.0)) {

			lastPosition = tick;
			return;

		}

		handler.post(new Runnable() {

			
			public void run() {

				if (lastPositionMarker == null) {

					lastPositionMarker = map.addMarker(new MarkerOptions()
							.position(new LatLng(tick.latitude, tick.longitude))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.driver)));

					lastPositionMarker.setAnchor(0.5f, 0.5f);

				}

				lastPositionMarker.setPosition(new LatLng(tick.latitude,
						tick.longitude));

				LatLngBounds bounds;
				
				if (trackingData.getOrdererLocation() != null)
					bounds = LatLngBounds.builder()
							.include(lastPositionMarker.getPosition())
							.include(trackingData.getOrdererLocation()).build();
				else
					bounds = LatLngBounds.builder()
							.include(lastPositionMarker.getPosition()).build();

				if (trackingData.getOrdererLocation() != null) {

					// The first camera move always happens. After that the camera moves only when
					// the user has not touched the map and the tick is more than
					// CAMERAMOVEMENT_MINIMUM_DISTANCE from the last camera position, as measured
					// by calculateDistanceBetweenPoints.
					if (lastCamMove == null
							|| (!userIntercept && TrackingData
									.calculateDistanceBetweenPoints(lastCamMove,
											tick) > CAMERAMOVEMENT_MINIMUM_DISTANCE)) {

						if (autofocus) {

							map.moveCamera(CameraUpdateFactory
									.newLatLngBounds(bounds, 150));
							lastCamMove = tick;

						} else if (chase) {

							map.moveCamera(CameraUpdateFactory
									.newLatLng(new LatLng(tick.latitude,
											tick.longitude)));
							lastCamMove = tick;

						}
					}

				} else {
					
					// Without an orderer location the camera is kept on the fixed fallback area
					// rather than following the driver.
					map.moveCamera(CameraUpdateFactory
					.newLatLngBounds(GERMANY_BOUNDS, 150));
					
				}

				speedTicks.add(tick);

				// Speed comes from a batch of exactly 21 consecutive drawn ticks; the batch is
				// then cleared, so each result covers a separate window.
				if (speedTicks.size() == SPEED_CALCULATION_AVERAGE) {

					currentSpeed = TrackingData
							.calculateSpeedBetweenPoints(speedTicks);
					// The speed figure is appended only outside live tracking; in live mode the
					// title is just the store display name.
					lastPositionMarker.setTitle(trackingData
							.getStoreDisplayname()
							+ (!liveTracking ? " " + currentSpeed + " km/h" : ""));
					lastPositionMarker.showInfoWindow();
					speedTicks.clear();

				}

				lastPosition = tick;

			}
		});
	}

	/**
	 * Asynchronously fetches ticks from start (in seconds), adds them to trackingData, updates the
	 * duration label and seek bar, and starts drawThread if it is not already drawing.
	 */
	private void getTrackingData(final long start, final boolean replay) {

		NetworkManager.getInstance().startAsyncNetworkRequest(
				new NetworkRequest() {

					@Override
					public void requestFailed(Exception reason) {

					}

					@Override
					public CachingStrategy cachingStrategy() {
						return CachingStrategy.NONE;
					}

					@Override
					public String getRequestDestination() {

						String url;

						// The replay query starts 5 s before start, and the live query 1 s after
						// it, so ticks already held are not requested again.
						if (replay)
							url = API_URL + "replay/" + sdid + "?start="
									+ (start - 5);
						else
							url = API_URL + "track/" + sdid + "?start="
									+ (start + 1);

						return url;

					}

					@Override
					public void plainTextRequestCompleted(String data) {

						try {

							JSONObject jo = new JSONObject(data);
							// The response is keyed by the record's did; a missing key throws
							// JSONException, which is logged and skips the update.
							JSONObject obj = jo.getJSONObject(trackingData
									.getDid());
							trackingData.add(obj.getJSONArray("ticks"));

							duration = trackingData.getDuration();
							durationTv.setText(TrackingData
									.getMinuteStringFromTs(duration));

							// The seek bar works in the same millisecond units as userTime and the
							// 142-per-tick increments.
							seekBar.setMax((int) duration * 1000);

							if (!drawing) {
								drawing = true;
								drawThread.start();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}

	/**
	 * Fetches the delivery state, updates the progress image and the panel visibility, switches to
	 * replay once the destination is reached, and starts dataThread on the first response.
	 */
	private void getTrackingStatus() {

		NetworkManager.getInstance().startAsyncNetworkRequest(
				new NetworkRequest() {

					

					@Override
					public void requestFailed(Exception reason) {
					}

					@Override
					public String getRequestDestination() {
						return API_URL + "state/" + sdid;
					}

					@Override
					public CachingStrategy cachingStrategy() {
						return CachingStrategy.NONE;
					}

					@Override
					public void plainTextRequestCompleted(String data) {

						try {

							JSONObject jo = new JSONObject(data);
							JSONObject obj = jo.getJSONObject(trackingData
									.getDid());

							// optInt returns 0 when the key is missing, which leaves the state
							// below every stage compared here.
							state = obj.optInt("delivery_state");

							if (state != trackingData.getDeliveryState()) {

								trackingData.setDeliveryState(state);
								changeProgressBar(state);

							}

							// Up to MEDIATED there is nothing to show yet, so the not-ready panel
							// covers the map.
							if (state <= TrackingData.DELIVERY_STATE_MEDIATED) {
								trackingNotReadyContainer
										.setVisibility(View.VISIBLE);
							} else {

								trackingNotReadyContainer
										.setVisibility(View.GONE);
								
								// A missing destination marker, or one at latitude 0, means the
								// record had no usable target yet, so the full record is fetched
								// again.
								boolean markerInvalid = false;
								
								if(targetMarker == null || targetMarker.getPosition().latitude == 0)
									markerInvalid = true;
								
								if(markerInvalid)
									getApiTrackingData();

							}

							if (state < TrackingData.DELIVERY_STATE_DESTINATION) {

								liveTracking = true;

							} else {

								long targetReachedTs = obj.getLong("delivery_target_reach_ts");
								long deliveryTs = obj.getLong("delivery_ts");
									
								liveTracking = false;
								replay = false;
								// The finish time is the target-reached timestamp if positive;
								// otherwise it is the delivery timestamp.
								trackingData.setFinished(targetReachedTs > 0 ? targetReachedTs : deliveryTs);
								liveContainer.setVisibility(View.GONE);
								replayContainer.setVisibility(View.VISIBLE);
								replayLayer.setVisibility(View.VISIBLE);
								drawFactor = 10;
								trackingData.reset();

							}

							// polling guards against starting dataThread twice, since this
							// callback runs on every state poll; dataThread clears it when it
							// ends.
							if (!polling) {
								polling = true;
								dataThread.start();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}

	/**
	 * Loads the full tracking record, sets up the markers, creates the threads on the first call,
	 * and then enters either live mode with state polling or replay mode behind the overlay.
	 */
	private void getApiTrackingData() {

		NetworkManager.getInstance().startAsyncNetworkRequest(
				new NetworkRequest() {

					

					@Override
					public void requestFailed(Exception reason) {
					}

					@Override
					public CachingStrategy cachingStrategy() {
						return CachingStrategy.NONE;
					}

					@Override
					public String getRequestDestination() {
						// Unlike the other requests, this destination is relative rather than
						// built on API_URL.
						return "tracking/" + sdid;
					}

					@Override
					public void plainTextRequestCompleted(String data) {

						try {
						
							JSONObject json = new JSONObject(data);

							if(json.get("success") != null && json.getInt("success") == 1) {
							
								trackingData = new TrackingData(json
										.getJSONObject("data"));

								// Autofocus needs a destination to frame, so its button is hidden
								// when there is none.
								if (trackingData.getOrdererLocation() == null)
									toggleAutofocusCam.setVisibility(View.GONE);

								state = trackingData.getDeliveryState();

								setUpMarker();

								// INITIAL THREAD SETUP
								if (stateThread == null)
									initThreads();
								
								
								// stateThread is started only while it is still NEW, because this
								// method also runs again from getTrackingStatus.
								if (state < TrackingData.DELIVERY_STATE_DESTINATION) {

									changeProgressBar(trackingData
											.getDeliveryState());
									liveContainer.setVisibility(View.VISIBLE);

									if(stateThread.getState() == Thread.State.NEW)
										stateThread.start();
									
									liveTracking = true;
									// Live ticks are drawn at normal speed; the replay branches
									// set drawFactor back to 10.
									drawFactor = 1;

								} else {

									replayContainer
											.setVisibility(View.VISIBLE);
									replayLayer.setVisibility(View.VISIBLE);

									liveTracking = false;
									// With exitThread true, a drawThread started later runs a full
									// replay pass unless the user seeks.
									exitThread = true;

								}
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}

	/**
	 * Maps the delivery state onto four progress images; states with no case of their own show the
	 * first image.
	 */
	private void changeProgressBar(int state) {

		switch (state) {

		case TrackingData.DELIVERY_STATE_MEDIATED:
			progressBar.setImageResource(R.drawable.fortschritt1);
			break;

		case TrackingData.DELIVERY_STATE_PREPARATION:
		case TrackingData.DELIVERY_STATE_SCANNED:
			progressBar.setImageResource(R.drawable.fortschritt2);
			break;

		case TrackingData.DELIVERY_STATE_DELIVERY:
			progressBar.setImageResource(R.drawable.fortschritt3);
			break;

		case TrackingData.DELIVERY_STATE_DESTINATION:
		case TrackingData.DELIVERY_STATE_FINISHED:
			progressBar.setImageResource(R.drawable.fortschritt4);
			break;

		default:
			progressBar.setImageResource(R.drawable.fortschritt1);
			break;

		}

	}

	public String getSdid() {
		return sdid;
	}
}
