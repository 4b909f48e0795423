/*
 * Turns incoming cloud-messaging intents into stored messages, system notifications and side
 * broadcasts. onHandleIntent sends package-upgrade and boot intents to a registration check and
 * forwards stray registration ids as a broadcast. Message payloads go to handleNotification. That
 * method binds NotificationSyncService first, so actuallyHandleNotification only runs once the
 * bound service is set. The bound service holds the shared state: the map of showing alerts, the
 * umids to hide and the notification clearing calls. The queue afterBindExtras carries payloads
 * that arrive before the bind completes; the connection callback drains it in arrival order.
 */
package net.talrorex.pushover;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.dinglisch.android.tasker.TaskerPlugin;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	/**
	 * Set only by onServiceConnected; actuallyHandleNotification and the helpers it calls
	 * dereference it without a null check, so they must run only after a bind has completed.
	 */
	NotificationSyncService mNotificationSyncService;
	/**
	 * Tells handleNotification whether to process a payload now or queue it and bind. It is reset
	 * on disconnect and when the service reference turns out to be null.
	 */
	boolean mBound = false;
	/**
	 * Holds the bundles waiting for the bind, in order of arrival; onServiceConnected handles them
	 * all.
	 */
	final ConcurrentLinkedQueue<Bundle> afterBindExtras = new ConcurrentLinkedQueue<Bundle>();
	private static final String TAG = "Pushover/GcmIntentService";
	/**
	 * The connection callbacks run on the main thread, while onHandleIntent runs on the worker
	 * thread, which is why the queue they share is a concurrent one.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			NotificationSyncService.NotificationSyncBinder binder = (NotificationSyncService.NotificationSyncBinder) service;
			mNotificationSyncService = binder.getService();
			mBound = true;
			// Each stashed bundle is taken off the queue as it is handled, so a later reconnect does
			// not handle it again.
			Bundle extras;
			while ((extras = afterBindExtras.poll()) != null) {
				actuallyHandleNotification(extras);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; the stale service reference stays set.
			// handleNotification still sees it as non-null and queues the next payload and binds
			// again.
			mBound = false;
		}
	};

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		// Upgrade and boot intents carry no message, so they only trigger a registration check and
		// skip the wake-lock release done in the else branch.
		if (action != null && action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			Log.d(TAG, "app upgraded, verifying GCM registration");
			DeviceRegistrar.checkRegistration(getApplicationContext());
		} else if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d(TAG, "rebooted, verifying GCM registration");
			DeviceRegistrar.checkRegistration(getApplicationContext());
		} else {
			// A registration id arriving here is rebroadcast to the app. A non-empty payload is
			// handled only when its type is a plain message; other types are logged.
			String regid = intent.getStringExtra("registration_id");
			if (regid != null && !regid.equals("")) {
				Log.d(TAG, "got stray registration completion");
				// pass the registration id through to the main app
				Intent i = new Intent(
						"net.talrorex.pushover.NOW_REGISTERED");
				i.putExtra("id", regid);
				sendBroadcast(i);
			} else if (!extras.isEmpty()) {
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					handleNotification(extras);
				} else {
					Log.d(TAG, "unknown GCM message type " + messageType + ": "
							+ extras.toString());
				}
			}
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	@Override
	public void onDestroy() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		super.onDestroy();
	}

	public void handleNotification(Bundle extras) {
		// A null service with the flag still set means the bound state is inconsistent. The code
		// tries to unbind, ignores any failure, and falls through to a fresh bind.
		if (mNotificationSyncService == null) {
			if (mBound) {
				Log.w(TAG, "mNotificationSyncService is null but mBound");

				try {
					unbindService(mConnection);
				} catch (Exception e) {
				}
			}
			mBound = false;
		}
		if (mBound) {
			actuallyHandleNotification(extras);
		} else {
			// The payload is queued before binding, so it is waiting when onServiceConnected
			// drains the queue, even if the connection comes back quickly.
			afterBindExtras.add(extras);
			Intent intent = new Intent(this,
					net.talrorex.pushover.NotificationSyncService.class);

			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void actuallyHandleNotification(Bundle extras) {
		
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// A non-empty "clear" extra is a control message. "*" wipes every shown alert; otherwise
		// it is a comma list of ids, for example "12,15". These are applied only when the
		// alerts_sync_dismissals preference is on.
		String clear = (String) extras.get("clear");
		if (clear != null && !clear.equals("")) {
			Log.d(TAG, "control message to clear notifications: " + clear);

			boolean syncDismissPref = prefs.getBoolean(
					"alerts_sync_dismissals", false);
			if (syncDismissPref) {
				if (clear.equals("*")) {
					mNotificationSyncService.alertsShowing.clear();
					mNotificationSyncService.clearAllNotifications(false);
				} else {
					String[] clears = clear.split(",");
					for (String tclear : clears) {
						try {
							// Each id is parsed on its own. A bad entry such as "x" is logged and
							// skipped without stopping the others.
							Long l = Long.parseLong(tclear, 10);
							mNotificationSyncService.clearNotification(l,
									false);

							// The id is remembered so that a message with this umid arriving after
							// its dismissal is stored but never shown.
							mNotificationSyncService.alertsToHide.put(l, true);
						} catch (Exception e) {
							Log.d(TAG, "error clearing notification id "
									+ tclear + ": " + e);
						}
					}
					// With grouping on, the single summary notification is rebuilt from what
					// remains showing.
					if (prefs.getBoolean("alerts_group", false)) {
						updateCollapsedNotification(context);
					}
				}
			} else {
				Log.d(TAG, "ignoring clear, preference off");
			}
		} else {

			String uu = (String) extras.get("uu");
			String ouu = Prefs.getUUID(context);

			// The payload's "uu" must equal the stored UUID. On a mismatch the message is dropped
			// and a silent error report is sent.
			if (ouu != null && ouu.equals(uu)) {
				String sync = (String) extras.get("sync");
				// A non-empty "sync" extra asks for a full message sync instead of carrying a
				// message.
				if (sync != null && !sync.equals("")) {
					Log.d(TAG, "control message to sync");
					MessageSyncher ms = new MessageSyncher(context);
					ms.execute();
				} else {
					long id;
					long umid;
					String title = (String) extras.get("title");
					String message;
					try {
						// The id and umid must both parse, or the whole payload is dropped. The
						// extras "pri", "aid" and "date" are parsed without a guard, so a bad
						// value there throws out of this method.
						id = Long.parseLong((String) extras.get("id"));
					} catch (Exception e) {
						Log.e(TAG, "error parsing c2dm message id", e);
						return;
					}
					try {
						umid = Long.parseLong((String) extras.get("umid"));
					} catch (Exception e) {
						Log.e(TAG, "error parsing gcm user message id", e);
						return;
					}
					// "q" equal to "1" marks a quiet message. It still reaches storage, listeners
					// and the tray, but gets no vibration or sound.
					String q = (String) extras.get("q");

					boolean quiet = false;

					if (q != null && q.equals("1")) {
						quiet = true;
					}

					int priority = Integer.parseInt((String) extras.get("pri"));

					String quietMsg = (quiet ? "quiet " : "");
					String priMsg = " (priority " + priority + ")";
					String umidMsg = " (umid " + umid + ")";
					if (priority == 0) {
						priMsg = "";
					}
					Log.d(TAG, "received " + quietMsg
							+ "GCM message with Pushover id " + id + umidMsg
							+ priMsg);
					// The payload encodes newlines as the private-use character U+E000, and they
					// are converted back before storing or display.
					message = (String) extras.get("message");

					// convert the alternate newline character back to a
					// newline
					message = message.replace("\ue000", "\n");

					String application = (String) extras.get("app");
					long aid = Long.parseLong((String) extras.get("aid"));
					String application_icon = (String) extras.get("icon");
					long date = Long.parseLong((String) extras.get("date"));
					String url = (String) extras.get("url");
					String url_title = (String) extras.get("urlt");
					String receipt = (String) extras.get("rec");
					String acked_s = (String) extras.get("ack");
					int acked = 0;
					if (acked_s != null && acked_s.equals("1")) {
						acked = 1;
					}

					DatabaseHelper dbh = new DatabaseHelper(context);

					// A failed insert is treated as a duplicate and stops processing, but only
					// below priority 2. Priority 2 and above goes on to alert again even when the
					// row already exists.
					if (!dbh.insertMessage(id, date, application, aid,
							application_icon, title, message, priority, url,
							url_title, receipt, acked) && priority < 2) {
						Log.d(TAG, "didn't insert for " + id
								+ " (already did?)");
					} else {
						// The hide check only applies below priority 2, so a dismissal recorded
						// through a clear message never suppresses a priority 2 alert.
						Boolean hide = (priority < 2 && mNotificationSyncService.alertsToHide
								.containsKey(umid));

						Boolean sendPebble = prefs
								.getBoolean("pebble_send", false);
						Boolean sendPebbleQuiet = prefs.getBoolean(
								"pebble_quiet_hours", false);

						// The external watch broadcast goes out when pebble_send is on and the
						// message is either not quiet or pebble_quiet_hours allows quiet messages.
						if (!hide && sendPebble
								&& (!quiet || quiet && sendPebbleQuiet)) {
							try {

								Intent pebbleInt = new Intent(
										"com.getpebble.action.SEND_NOTIFICATION");

								// The payload is a one-element JSON array of {title: app name,
								// body: "title: message" or just the message when the title is
								// empty}.
								Map<String, Object> pData = new HashMap<String, Object>();
								pData.put("title", application);

								pData.put(
										"body",
										(title != null && !title.equals("") ? title
												+ ": "
												: "") + message);

								JSONObject pJson = new JSONObject(pData);
								String pNot = new JSONArray().put(pJson)
										.toString();

								pebbleInt.putExtra("messageType", "PEBBLE_ALERT");
								pebbleInt.putExtra("sender", "Pushover");
								pebbleInt.putExtra("notificationData", pNot);

								sendBroadcast(pebbleInt);
							} catch (Exception e) {
								Log.d(TAG, "failed sending message to pebble: "
										+ e);
							}
						}

						// If a message screen is visible, or the priority is -2, only listeners
						// are told. Any tray entry for this umid is cleared instead of a new one
						// being posted.
						if (MessageHistoryActivity.areVisible
								|| MessageViewActivity.areVisible
								|| priority == -2) {

							// if messages are showing (or this is a lowest
							// priority message), skip all notification actions
							notifyOfNewMessage(id, title, message, application,
									url, url_title, priority);

							mNotificationSyncService
									.clearNotification(Long.valueOf(umid));
						} else {
							// the notification may already have been
							// dismissed elsewhere (sync)
							if (hide) {
								mNotificationSyncService.alertsShowing
										.remove(Long.valueOf(umid));
								Log.d(TAG,
										"got previous notice to hide this notification");
							} else {
								// Grouping happens only when at least one alert is already showing
								// and alerts_group is on. The existing entries are then cleared
								// and replaced by one summary with notification id 1.
								boolean collapseAlerts;
								// collapse this notification together with the
								// ones already showing
								if (mNotificationSyncService.alertsShowingCount() > 0
										&& prefs.getBoolean("alerts_group",
												false)) {
									collapseAlerts = true;
									mNotificationSyncService
											.clearAllNotifications(false);
								} else {
									collapseAlerts = false;
								}

								// The alert is recorded in the shared showing map before building,
								// so a collapsed summary below already counts and lists it.
								mNotificationSyncService.addShowingNotification(
										umid,
										(title != null && !title.equals("") ? title
												: application)
												+ ": " + message);

								notifyOfNewMessage(id, title, message,
										application, url, url_title, priority);

								String ns = Context.NOTIFICATION_SERVICE;
								NotificationManager manager = (NotificationManager) getSystemService(ns);
								Notification n;
								Bitmap appIcon = null;

								// When the payload names an icon, up to three lookups are made
								// with one-second sleeps between them, for up to two seconds of
								// waiting. If none returns a bitmap, the bundled icon is used.
								if (application_icon != null
										&& !application_icon.equals("")) {
									try {
										appIcon = dbh
												.getAppIconForAid(application,
														aid);

										if (appIcon == null) {
											Log.d(TAG,
													"app icon for "
															+ application
															+ " ("
															+ application_icon
															+ ") still fetching, waiting");

											SystemClock.sleep(1000);

											appIcon = dbh.getAppIconForAid(
													application, aid);

											if (appIcon == null) {
												Log.d(TAG,
														"app icon for "
																+ application
																+ " still fetching, waiting some more");
												SystemClock.sleep(1000);
												appIcon = dbh.getAppIconForAid(
														application, aid);
											}
										}
									} catch (Exception e) {
										Log.e(TAG,
												"error fetching app icon:", e);
									}
									if (appIcon == null) {
										Log.d(TAG,
												"app icon for " + application
														+ " never fetched, using fallback icon");
										appIcon = BitmapFactory
												.decodeResource(getResources(),
														R.drawable.notify_icon);
									}
								} else {
									appIcon = BitmapFactory.decodeResource(
											getResources(),
											R.drawable.notify_icon);
								}

								NotificationCompat.Builder nb = new NotificationCompat.Builder(
										context);

								nb.setAutoCancel(true);
								nb.setContentText(message);
								nb.setTicker((title != null
										&& !title.equals("") ? title : application)
										+ ": " + message);

								// For the summary, keys are sorted in descending order and each
								// line is added in turn. Content text is overwritten on every
								// pass, so it ends as the line for the smallest key.
								if (collapseAlerts) {
									nb.setContentTitle(mNotificationSyncService.alertsShowingCount()
											+ " new Pushover notifications");

									NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

									List<Long> asKeys = new ArrayList<Long>(
											mNotificationSyncService.alertsShowing
													.keySet());
									Collections.sort(asKeys,
											Collections.reverseOrder());

									for (Long tid : asKeys) {
										inboxStyle.addLine(mNotificationSyncService.alertsShowing
												.get(tid));
										nb.setContentText(mNotificationSyncService.alertsShowing
												.get(tid));
									}

									nb.setStyle(inboxStyle);
									nb.setNumber(mNotificationSyncService.alertsShowingCount());

									if (priority >= 2) {
										nb.setSmallIcon(R.drawable.notify_icon_emerg);
									} else {
										nb.setSmallIcon(R.drawable.notify_icon);
									}

								} else {
									// On Jelly Bean and later the notification gets a large icon,
									// a priority level and an action. Older versions fold the
									// title into the content title.
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
										if (title == null
												|| title.equals("")) {
											title = application;
										}

										nb.setContentTitle(title);
										nb.setLargeIcon(appIcon);

										if (priority >= 2) {
											nb.setPriority(NotificationCompat.PRIORITY_MAX);
										} else if (priority == 1) {
											nb.setPriority(NotificationCompat.PRIORITY_HIGH);
										}

										// Priority 2 and up gets an acknowledge action that opens
										// the history screen carrying the message id and receipt.
										// Lower priorities get an open-link action only when a url
										// is present.
										if (priority >= 2) {
											Intent i = new Intent(
													this,
													MessageHistoryActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
													| Intent.FLAG_ACTIVITY_NEW_TASK);
											i.putExtra("ack_id", id);
											i.putExtra("receipt", receipt);
											// The umid, truncated to int, is the request code, so
											// each notification keeps its own action; the action
											// name keeps it apart from the content intent, which
											// has the same request code.
											i.setAction("net.talrorex.pushover.ACKNOWLEDGE");
											PendingIntent pi = PendingIntent
													.getActivity(context,
															(int) umid,
															i,
															PendingIntent.FLAG_CANCEL_CURRENT);

											nb.addAction(R.drawable.notify_icon,
													"Acknowledge Notification",
													pi);
										} else {
											if (url != null
													&& !url.equals("")) {
												Intent i = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(url));
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												PendingIntent pi = PendingIntent
														.getActivity(
																context,
																(int) umid,
																i,
																PendingIntent.FLAG_CANCEL_CURRENT);
												// An empty link title falls back to "Open " followed
												// by the url itself.
												if (url_title == null
														|| url_title
																.equals("")) {
													url_title = "Open "
															+ url;
												}
												nb.addAction(
														R.drawable.notify_icon,
														url_title, pi);
											}
										}
									} else {
										nb.setContentTitle(application
												+ (title != null
														&& !title.equals("") ? ": "
														+ title
														: ""));
									}

									if (priority >= 2) {
										nb.setSmallIcon(R.drawable.notify_icon_emerg);
									} else {
										nb.setSmallIcon(R.drawable.notify_icon);
									}

									// The payload date is in seconds; the builder expects
									// milliseconds, so 1000 seconds becomes 1000000.
									if (date > 0) {
										nb.setWhen(date * 1000);
									}
								}

								Boolean doLight = prefs.getBoolean(
										"alerts_light", true);

								// Red flashing is 500 ms on and 500 ms off for priority 2 and up,
								// and 300 ms on and 1000 ms off for priority 1. Lower priorities
								// get default lights further down.
								if (priority >= 2 && doLight) {
									nb.setLights(Color.RED, 500, 500);
								} else if (priority == 1 && doLight) {
									nb.setLights(Color.RED, 300, 1000);
								}

								// Big-text style is used only for a single alert; the summary
								// keeps its inbox style from the plain builder.
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
										&& !collapseAlerts) {

									NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(
											nb);
									bigTextStyle.bigText(message);

									n = bigTextStyle.build();
								} else {
									n = nb.getNotification();
								}

								Boolean doVibrate = prefs.getBoolean(
										"alerts_vibration", true);
								// Zero iterations uses the system default vibration. Otherwise a
								// pattern of pause/buzz pairs is built, for example 3 iterations
								// giving {0,150,150,150,150,150}, a buzz with no initial delay
								// followed by two more.
								int iterations = Integer.parseInt(prefs
										.getString(
												"alerts_vibration_iterations",
												"0"));

								if (!quiet && doVibrate && iterations == 0) {
									n.defaults |= Notification.DEFAULT_VIBRATE;
								} else if (!quiet && doVibrate) {
									long[] vPattern = new long[iterations * 2];

									// The bound stops before the last index, yet each pass fills i
									// and i+1. Every slot of the 2n-long array is therefore
									// written, and only the first pause is 0.
									for (int i = 0; i < (iterations * 2) - 1; i += 2) {
										vPattern[i] = (i == 0 ? 0 : 150);
										vPattern[i + 1] = 150;
									}

									n.vibrate = vPattern;
								} else if (quiet || !doVibrate) {
									long[] vPattern = new long[0];
									n.vibrate = vPattern;
								}
								Boolean play_tone = prefs.getBoolean(
										"alerts_tone_default", true);
								// Tone choice order: "s" set to "no" means silence. Any other
								// non-empty "s" names a bundled raw resource. Otherwise the
								// preference tone for the priority is used, falling back to the
								// bundled default.
								if (!quiet && play_tone) {
									String reqtone = (String) extras
											.get("s");
									try {
										if (reqtone != null
												&& reqtone.equals("no")) {
											n.sound = null;
										} else if (reqtone != null
												&& !reqtone.equals("")) {
											n.sound = Uri
													.parse("android.resource://net.talrorex.pushover/raw/"
															+ reqtone);
										} else {
											String ringtone;
											if (priority >= 1) {
												ringtone = prefs
														.getString(
																"alerts_high_priority_tone_url",
																null);
											} else {
												ringtone = prefs
														.getString(
																"alerts_tone_url",
																null);
											}

											if (ringtone != null
													&& !ringtone.equals("")) {
												n.sound = Uri.parse(ringtone);
											} else {
												n.sound = Uri
														.parse("android.resource://net.talrorex.pushover/raw/po");
											}
										}
									} catch (Exception e) {
										Log.e(TAG, "failed to set ringtone", e);
									}
								} else {
									n.sound = null;
								}

								// For priority 1 and up with alerts_tone_alarm on, the sound is
								// handed to the player thread on the alarm stream. The
								// notification's own sound is then cleared so it does not play
								// twice, but only when the alarm volume is not zero.
								if (priority >= 1 && n.sound != null) {
									if (prefs.getBoolean("alerts_tone_alarm",
											false)) {
										try {
											AudioManager am = (AudioManager) context
													.getSystemService(Context.AUDIO_SERVICE);

											if (am.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
												Message msg = new Message();
												msg.obj = n.sound;
												MediaPlayerThread
														.getInstance(this).sendMessage(
																msg);
												n.sound = null;
											}
										} catch (Exception e) {
											Log.e(TAG,
													"couldn't play high-priority alarm sound",
													e);
										}
									}
								}

								if (priority <= 0) {
									if (doLight) {
										n.flags |= Notification.FLAG_SHOW_LIGHTS;
										n.defaults |= Notification.DEFAULT_LIGHTS;
									}
								}
								Intent ni = new Intent(this,
										MessageHistoryActivity.class);
								ni.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);

								// The summary opens the history without a message id, while a
								// single alert carries its id. Request code 0 versus (int) umid
								// keeps the summary's PendingIntent apart from the per-message
								// ones.
								if (!collapseAlerts) {
									ni.putExtra("id", id);
								}

								PendingIntent ci = null;

								if (collapseAlerts) {
									ci = PendingIntent
											.getActivity(
													this,
													0,
													ni,
													(mNotificationSyncService.alertsShowingCount() > 0 ? 0
															: PendingIntent.FLAG_CANCEL_CURRENT));
								} else {
									ci = PendingIntent.getActivity(this,
											(int) umid, ni,
											PendingIntent.FLAG_CANCEL_CURRENT);
								}
								n.contentIntent = ci;

								Intent di = new Intent(context,
										NotificationDeleter.class);
								// The delete broadcast tells the deleter what was swiped away:
								// "all" for the summary, otherwise the umid as a string.
								if (collapseAlerts) {
									di.putExtra("id", "all");
								} else {
									di.putExtra("id", umid + "");
								}

								PendingIntent pi = PendingIntent.getBroadcast(
										context, (int) umid, di,
										(PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT));

								n.deleteIntent = pi;
								// The summary always reuses notification id 1, so it replaces
								// itself. Single alerts use the umid truncated to int, which is
								// the key clearNotification and the deleter work with.
								if (collapseAlerts) {
									manager.notify(1, n);
								} else {
									manager.notify((int) umid, n);
								}
							}
						}

					}
				}
			} else {
				Log.e(TAG, "uu " + uu + " but we are " + ouu);
				ACRA.getErrorReporter().handleSilentException(null);
			}
		}
	}

	/**
	 * Sends a plugin query carrying the message fields, with nulls replaced by empty strings. It
	 * then flags the history screen for a resync and notifies message-count listeners through the
	 * bound service.
	 */
	private void notifyOfNewMessage(long id, String title, String message,
			String application, String url, String url_title, int priority) {
		// send a tasker query

		Bundle m = new Bundle();
		m.putString("id", "" + id);
		m.putString("title", title == null ? "" : title);
		m.putString("message", message == null ? "" : message);
		m.putString("application", application == null ? "" : application);
		m.putString("url", url == null ? "" : url);
		m.putString("url_title", url_title == null ? "" : url_title);
		m.putInt("priority", priority);

		Intent taskerIntent = new Intent(
				"com.twofortyfouram.locale.intent.action.REQUEST_QUERY");

		taskerIntent.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
				PushoverTaskerPluginActivity.class.getName());

		TaskerPlugin.Event.addPassThroughData(taskerIntent, m);

		sendBroadcast(taskerIntent);

		MessageHistoryActivity.needMessageSync = true;

		mNotificationSyncService.updateMessageCountListeners();
	}

	/**
	 * Called after a partial clear to redraw the grouped notification from the alerts still in the
	 * showing map. With none left, the tray is simply emptied.
	 */
	public void updateCollapsedNotification(Context context) {
		if (mNotificationSyncService.alertsShowingCount() == 0) {
			mNotificationSyncService.clearAllNotifications(false);
		} else {
			mNotificationSyncService.clearAllNotifications(false);

			NotificationCompat.Builder nb = new NotificationCompat.Builder(
					context);

			nb.setAutoCancel(true);
			// The title pluralises on the count, for example "1 new Pushover notification" or "3
			// new Pushover notifications".
			nb.setContentTitle(mNotificationSyncService.alertsShowingCount()
					+ " new Pushover notification"
					+ (mNotificationSyncService.alertsShowingCount() == 1 ? ""
							: "s"));
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			List<Long> asKeys = new ArrayList<Long>(
					mNotificationSyncService.alertsShowing.keySet());
			Collections.sort(asKeys, Collections.reverseOrder());

			for (Long tid : asKeys) {
				inboxStyle.addLine(mNotificationSyncService.alertsShowing
						.get(tid));
				nb.setContentText(mNotificationSyncService.alertsShowing.get(tid));
			}

			nb.setStyle(inboxStyle);
			nb.setSmallIcon(R.drawable.notify_icon);
			nb.setNumber(mNotificationSyncService.alertsShowingCount());

			Notification n = nb.getNotification();

			Intent ni = new Intent(context, MessageHistoryActivity.class);
			ni.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent ci = PendingIntent
					.getActivity(
							context,
							0,
							ni,
							(mNotificationSyncService.alertsShowingCount() > 0 ? 0
									: PendingIntent.FLAG_CANCEL_CURRENT));
			n.contentIntent = ci;

			Intent di = new Intent(context, NotificationDeleter.class);

			// The current time truncated to int is the request code, so each rebuild gets its own
			// delete intent. Unlike the per-message path, no "id" extra is attached.
			PendingIntent pi = PendingIntent.getBroadcast(context,
					(int) System.currentTimeMillis(), di,
					(PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT));

			n.deleteIntent = pi;
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager manager = (NotificationManager) context
					.getSystemService(ns);

			manager.notify(1, n);

		}

	}

}
