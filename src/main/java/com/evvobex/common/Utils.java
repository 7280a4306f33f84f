/*
 * Static helpers shared across the app: debug-gated logging, short UI feedback (toasts, a
 * notification blip, popups, action bar tweaks), help dialogs whose text is looked up from
 * resource names built from the activity class name, date and money formatting, hashing and URL
 * query building, and a signature upload queue. The queue works in two calls.
 * queueSignatureForUpload writes the signature as a PNG through saveBitmap and records its path
 * with DatasourceManager. processSignatureQueue later reads up to five rows, starts
 * UploadSignatureService for READY rows and deletes both file and row for FINISHED ones. The
 * Handler-based helpers must be called on a thread with a Looper, because the no-argument Handler
 * constructor binds to the caller's Looper.
 */
package com.evvobex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telrevik.swipehqc.R;
import com.evvobex.paymentflow.SwipeDefaultPaymentFlowController;
import com.evvobex.service.UploadSignatureService;
import com.evvobex.sqlite.DatasourceManager;
import com.evvobex.swipehqc.InfoDialogFragment;
import com.evvobex.swipehqc.SwipeAppSecurity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;

public class Utils {
	/**
	 * Tag used by the queue methods' log lines and by isTippingCustomary.
	 */
	public static final String TAG = "Utils";

	/*
	 * Enable logging to LogCat
	 */
	public static boolean isDebugBuild() {
		// Because this returns false, every call to the Log wrappers below is silent.
		// isTippingCustomary calls Log.d directly, so it still logs.
		return false;
	}
	
	public static void Log(Object obj, String message){
		// The tag is the runtime class's simple name, so an anonymous class gives an empty tag. A
		// null obj throws NullPointerException.
		Log(obj.getClass().getSimpleName(), message);
	}
	public static void Log(String TAG, String message){
		if (Utils.isDebugBuild()){
			Log.i(TAG, message);
		}
	}

	/**
	 * Plays the default notification sound only briefly. Both runnables go to the calling thread's
	 * Looper in posting order, so play runs first and stop runs after it. Any exception from
	 * either step, including a null ringtone, is swallowed.
	 */
	public static void swipeNotificationTone(Activity handle) {
		// Retrieve a ringtone NOTIFICATION type
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		final Ringtone ringtone = RingtoneManager.getRingtone(
				handle.getApplicationContext(), notification);

		// Play the ringtone
		Handler ringtoneStartHander = new Handler();
		Runnable ringtoneStart = new Runnable() {
			public void run() {
				try {
					ringtone.play();
				} catch (Exception e) {
				}
			}
		};
		ringtoneStartHander.post(ringtoneStart);

		Handler ringtoneStopHander = new Handler();
		Runnable ringtoneStop = new Runnable() {
			public void run() {
				try {
					// This sleep blocks the Looper thread for 50 ms, which is the whole length of
					// the tone.
					Thread.sleep(50);
					ringtone.stop();
				} catch (Exception e) {
				}
			}
		};
		ringtoneStopHander.post(ringtoneStop);
	}

	/**
	 * 
	 * @param startDate
	 * @return elapsed date.
	 * @result if elapsed date in given format yyyy-MM-dd HH:mm:ss.
	 */
	public static String getElapsedDate(String startDate) {
		// Stays null on a parse error and also when no branch matches. For example, a time later
		// than now gives a negative day count that fails every test.
		String date = null;
		// Input must match this pattern exactly, or null is returned. It is parsed in the device's
		// default time zone and then compared with the current time.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null;
		try {
			d1 = formatter.parse(startDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return date;
		}
		DateTime now = new DateTime();
		DateTime then = new DateTime(d1.getTime());
		// Joda counts whole elapsed periods, not calendar boundaries. So "Yesterday" means 24 to
		// 47 hours ago, and anything under 24 hours goes to getDateTime.
		Days intervalDays = Days.daysBetween(then, now);
		Weeks intervalWeeks = Weeks.weeksBetween(then, now);
		Months intervalMonths = Months.monthsBetween(then, now);
		if (intervalMonths.getMonths() == 0) {
			if (intervalDays.getDays() == 0) {
				date = getDateTime(startDate);
			} else if (intervalDays.getDays() == 1) {
				date = "Yesterday";
			} else if (intervalDays.getDays() > 1 && intervalDays.getDays() <= 6) {
				date = intervalDays.getDays() + " days ago";
			} else if (intervalWeeks.getWeeks() >= 1 && intervalWeeks.getWeeks() <= 4) {
				if (intervalWeeks.getWeeks() == 1) {
					date = "Last week";
				} else {
					date = intervalWeeks.getWeeks() + " weeks ago";
				}
			}
		} else {
			if (intervalMonths.getMonths() == 1) {
				date = "Last month ago";
			} else {
				date = intervalMonths.getMonths() + " Months ago";
			}
		}
		return date;
	}

	
	/**
	 * Splits the gap between startDate and now into days, hours mod 24, minutes mod 60 and seconds
	 * mod 60. It then writes each non-zero unit from the largest present one downward and appends
	 * " ago". Returns null if the input does not match the pattern.
	 */
	public static String getDateTime(String startDate){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null;
		Date d2 = null;
		try {
		 d1 = formatter.parse(startDate);
		 d2 = new Date();
		} catch (ParseException e) {
		e.printStackTrace();
		return null;
		}
		
		long diff = d2.getTime() - d1.getTime();
		
		long diffSeconds = diff / 1000;
		long diffMinutes = diff / (60 * 1000);
		long diffHours = diff / (60 * 60 * 1000);
		// The int products stay below Integer.MAX_VALUE, so the divisors do not overflow before
		// widening to long.
		long diffDays = diff / (24 * 60 * 60 * 1000);

		long[] diffArr = { 0, 0, 0, 0 };
		// sec
		diffArr[3] = (diffSeconds >= 60 ? diffSeconds % 60 : diffSeconds);
		// min
		diffMinutes = (diffMinutes >= 60 ? diffMinutes % 60 : diffMinutes);
		diffArr[2] = diffMinutes;
		// hours
		diffHours = (diffHours >= 24 ? diffHours % 24 : diffHours);
		diffArr[1] = diffHours;
		// days
		diffArr[0] = diffDays;
                
                String txt = null;
                
                // Trace: a gap of 3,725,000 ms gives 3725 s. That is 3725 % 60 = 5 secs, 62 % 60 =
                // 2 mins, 1 hr and 0 days, so the hours branch yields "1 hr 2 mins. 5 secs. ago".
                if( diffArr[0] == 0 && diffArr[1] == 0 && diffArr[2] == 0  ){
                   //seconds
                        if (!(diffArr[3] > 1)) {
                           txt =  diffArr[3] + " sec";
                        } else {
                            txt =  diffArr[3] +" secs.";
                        }
                } else if(  diffArr[0] == 0 && diffArr[1] == 0 && diffArr[2] > 0 ){
                   // minutes
                        if( !(diffArr[2] > 1) ){
                            txt = diffArr[2] + " min";
                        }else{
                            txt =  diffArr[2] + " mins.";
                        }
                        
                        if(diffArr[3] > 0){
                            if (!(diffArr[3] > 1)){
                                txt +=  " " + diffArr[3] + " sec";
                            }else{
                                txt +=  " " + diffArr[3] + " secs.";
                            }
                        }
                }else if( diffArr[0] == 0 && diffArr[1] > 0){
                    
                        // hours
                        if(!(diffArr[1] > 1)){
                            txt = diffArr[1] + " hr";
                        }else{
                            txt = diffArr[1] + " hrs.";
                        }
                        
                        if(diffArr[2] > 0){
                            if(!(diffArr[2] > 1))
                                txt += " " + diffArr[2] + " min";
                            else
                                txt += " " + diffArr[2] + " mins.";    
                        }
                        
                        if(diffArr[3] > 0){
                            if (!(diffArr[3] > 1)){
                                txt +=  " " + diffArr[3] + " sec";
                            }else{
                                txt +=  " " + diffArr[3] + " secs.";
                            }
                        }
                        
                }else if(diffArr[0] > 0){
                    // days
                    if(!(diffArr[0] > 1) ){
                        txt = diffArr[0] + " day";
                    }else{
                        txt = diffArr[0] + " days.";
                    }
                    
                    if(diffArr[1] > 0){
                        if(!(diffArr[1] > 1))
                            txt += " " +diffArr[1] + " hr";
                        else
                            txt += " " + diffArr[1] + " hrs.";
                    }
                    
                    if(diffArr[2] > 0){
                        if(!(diffArr[2] > 1))
                            txt += " " + diffArr[2] + " min";
                        else
                            txt += " " + diffArr[2] + " mins.";    
                    }
                    
                    if(diffArr[3] > 0){
                        if (!(diffArr[3] > 1)){
                           txt +=  " " + diffArr[3] + " sec";
                        }else{
                            txt +=  " " + diffArr[3] + " secs.";
                        }
                    }
                    
                }
                
                txt += " ago";
                
                return txt;
		
	}
	
	public static String lowerCaseFirstChar(String str) {
		// Null and empty input come back unchanged. Only the first char changes, and case mapping
		// follows Character rules, not the locale.
		if (str == null || str.length() == 0) {
			return str;
		} else {
			return Character.toLowerCase(str.charAt(0)) + (str.length() > 1 ? str.substring(1) : "");
		}
	}
	
	public static String upperCaseFirstChar(String str){
		try{
			if(str == null || str.length() == 0){
				return str;
			}else{
				// Same contract as lowerCaseFirstChar, mirrored to upper case.
				return Character.toUpperCase(str.charAt(0)) + (str.length() > 1 ? str.substring(1) : "");
			}
		}catch(Exception io){
			
		}
		
		return str;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed; the
	 * caller owns both. Checked IOExceptions come out wrapped in RuntimeException.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Dump helper */
	public static String GetByteArrayStr(byte[] bArray, int len) {
		String msgStr = "";
		for (int i = 0; i < len && i < bArray.length; i++) {
			// Each byte is added as its unsigned decimal value with no separator. So {1, 23} and
			// {12, 3} both give "123". A len larger than the array stops at the array's end.
			msgStr += String.valueOf(bArray[i] & 0xff);
		}
		return msgStr;
	}

	/** Dump helper */
	public static String GetByteArrayStr(byte[] bArray) {
		String msgStr = "";
		// Same unsigned-decimal dump as above, over the whole array.
		for (int i = 0; i < bArray.length && i <= bArray.length; i++) {
			msgStr += String.valueOf(bArray[i] & 0xff);
		}
		return msgStr;
	}

	/**
	 * Check if there is any connectivity to a Wifi or mobile network
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isInternetConnectionAvailable(Context context) {

		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			// Type names are matched case-insensitively against "WIFI" and "MOBILE" only, so a
			// connected network of any other type does not count.
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}

		return haveConnectedWifi || haveConnectedMobile ? true : false;

	}

	public static boolean canDeviceMakePhoneCalls(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static void ToastMakeText(Activity activity, int id) {
		ToastMakeText(activity, activity.getString(id));
	}

	public static void ToastMakeText(final Context context, final String msg) {

		Log(context.getClass().getSimpleName(), "Toast: " + msg);

		// The toast is posted to the calling thread's Looper, so it appears after the current
		// message finishes. The context is held until then.
		Handler tHandler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		};
		tHandler.post(r);

	}

	public static void orientationSensor(Activity context, Context appContext) {

		/*
		 * Lock View for Orientation for portrait only
		 */
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static boolean isEmptyString(String s) {
		// Whitespace-only strings also count as empty.
		return (s == null || s.length() == 0 || s.trim().equals(""));
	}

	public static String sha256(String str) {
		try {
			// Hashes the UTF-8 bytes of str and returns lowercase hex. A null str or a missing
			// algorithm comes out as RuntimeException.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(str.getBytes("UTF-8"));
			byte[] hash = md.digest();
			return Sha256ToString(hash);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isValidEmail(String email) {
		// A String argument selects this overload over the CharSequence one. This pattern needs a
		// final label of at least two letters. Domain labels allow only letters and digits, so
		// "a@my-host.com" fails, while local-part segments may hold "_" and "-". A null email
		// throws NullPointerException.
		String emailPattern ="^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		java.util.regex.Pattern pattern;
		java.util.regex.Matcher matcher;
		pattern = java.util.regex.Pattern.compile(emailPattern);
		matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Converts float to String with thousands separator e.g. 1,234,567,890.00
	 * 
	 * @param currency
	 * @return
	 */
	public static String currencyFormat(Float currency) {
		String formattedCurrency;
		if (currency == null) {
			formattedCurrency = null;
		} else {
			// DecimalFormat(String) uses the default locale's symbols and HALF_EVEN rounding. In a
			// US locale, 1234567.5f prints "1,234,567.50".
			DecimalFormat fmt = new DecimalFormat("#,###,###,##0.00");// for US formatted currency with delimeters and 2 decimal places
			formattedCurrency = fmt.format(currency);
		}
		return formattedCurrency;
	}

	public static String currencyFormat(BigDecimal currency) {
		// No grouping separator here, unlike the Float overload. The decimal mark comes from the
		// default locale, so it may be a comma.
		return String.format("%.2f", currency);
	}

	public static boolean isGreaterThanZero(BigDecimal num) {
		// These zero checks return false for null. compareTo ignores scale, so 0.00 counts as
		// equal to zero.
		return (num != null && num.compareTo(BigDecimal.ZERO) > 0);
	}

	public static boolean isLessThanZero(BigDecimal num) {
		return (num != null && num.compareTo(BigDecimal.ZERO) < 0);
	}

	public static boolean isEqualToZero(BigDecimal num) {
		return (num != null && num.compareTo(BigDecimal.ZERO) == 0);
	}
	
	public static boolean isLessThanOrEqualToZero(BigDecimal num){
		// Because both parts reject null, null is not less than or equal to zero either.
		return isLessThanZero(num) || isEqualToZero(num) ? true : false;
	}

	public static BigDecimal stringToDecimal(String number) {
		// Commas become dots first, so "1,5" parses as 1.5. "1,234.50" turns into "1.234.50",
		// which fails to parse and gives ZERO. Null also gives ZERO.
		String correctNumber = number == null ? null : replaceCommasWithDecimalPoints(number);
		BigDecimal numberDec;

		if (correctNumber == null) {
			numberDec = BigDecimal.ZERO;
		} else {
			try {
				numberDec = new BigDecimal(correctNumber);
			} catch (NumberFormatException nfe) {
				numberDec = BigDecimal.ZERO;
			}
		}

		return numberDec;
	}

	public static String toCommaDelimitedString(Collection<String> strings) {
		StringBuilder result = new StringBuilder();
		for (String str : strings) {
			result.append(str);
			result.append(",");
		}
		// Drops the trailing comma. An empty collection gives "" and a null element is written as
		// "null".
		return (result.length() > 0 ? result.substring(0, result.length() - 1) : "");
	}

	public static Bitmap getImageFromBlob(Activity pContext, byte[] mBlob) {

		// Bytes that cannot be decoded make decodeByteArray return null, and the getHeight call
		// below then throws.
		Bitmap bimage = BitmapFactory.decodeByteArray(mBlob, 0, mBlob.length);
		// resize image because of screen resolution

		DisplayMetrics metrics = new DisplayMetrics();
		pContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenDensity = metrics.densityDpi;
		int height = bimage.getHeight();
		int width = bimage.getWidth();
		// Scales by densityDpi / 160, multiplying before the integer division. A 100x50 image on a
		// 320 dpi screen becomes 200x100.
		int newWidth = width * (screenDensity) / DisplayMetrics.DENSITY_DEFAULT;
		int newHeight = height * (screenDensity) / DisplayMetrics.DENSITY_DEFAULT;

		return Bitmap.createScaledBitmap(bimage, newWidth, newHeight, true);

	}

	private static String Sha256ToString(byte[] array) {
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// Adding 0x100 forces a three-digit hex string, and substring(1) keeps the last
				// two digits with any leading zero. For 0x0a, 266 gives "10a", which gives "0a".
				sb.append(Integer.toString((array[i] & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Send Email with attached file
	 * 
	 * @param activity
	 * @param email
	 * @param subject
	 * @param body
	 * @param attachfile
	 */
	public static void sendEmail(Activity activity, String email, String subject, String body,
			String attachfile) {
		SwipeAppSecurity.isDelayedLock = true;
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		final String[] mailTo = { email, "" };
		emailIntent.putExtra(Intent.EXTRA_EMAIL, mailTo);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachfile.length() > 0) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachfile));
		}
		emailIntent.setType("text/html");
		activity.startActivity(Intent.createChooser(emailIntent, "Email"));
	}

	public static void showMessageInfo(Context context, View view, int messageID, int textColor) {
		showMessageInfo(context, view, context.getString(messageID), textColor);
	}

	public static void showMessageInfo(Context context, View view, String message, int textColor) {
		// Inflates popup_message, sets its text and colour, and shows it as a QuickAction anchored
		// to view. The dismiss listener does nothing.
		QuickAction quickAction = new QuickAction(context, LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutContainer = inflater.inflate(R.layout.popup_message, null);

		TextView messageInfoTxt = (TextView) layoutContainer.findViewById(R.id.messageInfoTxt);
		messageInfoTxt.setText(message);
		messageInfoTxt.setTextColor(textColor);

		quickAction.addView(layoutContainer);
		quickAction.show(view);

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	public static boolean shouldShowSignatureScreenInitially(Context context) {
		return SwipeDefaultPaymentFlowController.shouldUseReaderForPaymentByDefault(context);
	}

	public static void launchHelp(SherlockFragmentActivity activity) {
		String classNameLowercase = activity.getClass().getSimpleName().toLowerCase(Locale.US);
		// The simple name is empty for anonymous classes; matches("") is true only then, and in
		// that case no dialog is shown.
		if (!classNameLowercase.matches("")) {
			String resName = classNameLowercase + "_help_content";
			// For a class named PaymentActivity the lookup is "paymentactivity_help_content".
			// getIdentifier returns 0 when no such string exists, which selects
			// default_help_content.
			int contentResId = activity.getResources().getIdentifier(resName, "string", activity.getPackageName());
			String helpContent = "";

			if (contentResId == 0) {
				helpContent = activity.getString(R.string.default_help_content);
			} else {
				helpContent = activity.getString(contentResId);
			}

			InfoDialogFragment dlg = new InfoDialogFragment();
			Bundle extras = new Bundle();
			// The title comes from getActivityTitle, which uses the same naming scheme with the
			// "_help_title" suffix.
			extras.putString("com.telrevik.extra.EXTRA_TITLE", getActivityTitle(activity));
			extras.putString("com.telrevik.extra.EXTRA_CONTENT", helpContent);
			dlg.setArguments(extras);
			dlg.show(activity.getSupportFragmentManager(), "info_dialog");
		}
	}

	public static String getActivityTitle(SherlockFragmentActivity activity) {
		String classNameLowercase = activity.getClass().getSimpleName().toLowerCase(Locale.US);
		if (!classNameLowercase.matches("")) {
			String resName = classNameLowercase + "_help_title";
			int contentResId = activity.getResources().getIdentifier(resName, "string", activity.getPackageName());
			String helpContent = "";

			if (contentResId == 0) {
				helpContent = activity.getString(R.string.default_help_title);
			} else {
				helpContent = activity.getString(contentResId);
			}

			return helpContent;

		} else {
			// Null only for an empty simple name, which launchHelp already screens out.
			return null;
		}
	}

	// Removes the window title and hides the Sherlock action bar, if there is one.
	public static void hideActionBarOnAllVersions(Activity activity) {
		// Android accepts requestWindowFeature only before content is set, so call this before
		// setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ActionBar actionBar = null;
		if (activity instanceof SherlockFragmentActivity) {
			SherlockFragmentActivity sherlockFragmentActivity = (SherlockFragmentActivity) activity;
			actionBar = sherlockFragmentActivity.getSupportActionBar();
		} else if (activity instanceof SherlockActivity) {
			actionBar = ((SherlockActivity) activity).getSupportActionBar();
		}

		if (actionBar != null)
			actionBar.hide();
	}

	public static String urlWithParams(String url, List<NameValuePair> params) {
		if (!url.endsWith("?")) {
			url += "?";
		}

		return url + URLEncodedUtils.format(params, "utf-8");
	}

	public static void queueSignatureForUpload(Context context, String transactionId, Bitmap signature) throws IOException, SQLException {
		// Save signature as a file on sdcard
		String fileDir = "swipe_signatures";
		// The file is named after the transaction id, so queueing the same id again replaces the
		// earlier image.
		String fileName = transactionId + ".png";
		String path = saveBitmap(signature, fileDir, fileName);

		// Add a row to database
		DatasourceManager datasource = new DatasourceManager(context);
		try {
			datasource.open();
			// A false return from the insert becomes an SQLException. The finally block closes the
			// datasource on every path.
			if (!datasource.addPendingSignature(transactionId, path)) {
				throw new SQLException("Couldn't add upload_signature_queue entry with txn id " + transactionId + " and path " + path);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (datasource != null) {
				datasource.close();
			}
		}
	}

	public static void processSignatureQueue(Context context, String merchant_id, String api_key) throws Exception {
		DatasourceManager datasource = new DatasourceManager(context);
		try {
			datasource.open();
			// At most five rows are handled per call. Later rows wait for the next call.
			List<DatasourceManager.PendingSignature> signatures = datasource.fetchPendingSignatures(5);
			Log(TAG, "processSignatureQueue(), signatures = " + signatures.toString());

			// Process the list
			for (DatasourceManager.PendingSignature sig : signatures) {
				// matches() with a plain literal is an exact comparison. Rows whose status is
				// neither READY nor FINISHED are left as they are.
				if (sig.status.matches("READY")) {
					// Send signature to upload service
					Intent msgIntent = new Intent(context, UploadSignatureService.class);
					msgIntent.putExtra("com.evvobex.sqlite.MERCHANT_ID", merchant_id);
					msgIntent.putExtra("com.evvobex.sqlite.API_KEY", api_key);
					msgIntent.putExtra("com.evvobex.sqlite.PENDING_SIGNATURE", sig);

					// startService returns at once, so rows sent here keep whatever status they
					// had during this pass. The cleanup loop below acts only on statuses fetched
					// at the start.
					context.startService(msgIntent);
				}
			}

			// Clear the queue
			for (DatasourceManager.PendingSignature sig : signatures) {
				if (sig.status.matches("FINISHED")) {
					// Remove image
					File sigFile = new File(sig.imagePath);
					if (sigFile.exists()) {
						sigFile.delete();
					}
					
					// Remove entry
					boolean success = datasource.removePendingSignature(sig.id);
					if (!success) {
						Log(TAG, String.format("Warning: couldn't remove signature with row id %d from database", sig.id));
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (datasource != null) {
				datasource.close();
			}
		}
	}

	public static String saveBitmap(Bitmap bitmap, String directory, String filename) throws IOException {

		// Writes under the external storage root. If the storage is not mounted, it throws instead
		// of falling back to internal storage.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException("External storage not mounted");
		}

		String root = Environment.getExternalStorageDirectory().toString();

		File myDir = new File(root + "/" + directory);
		if (!myDir.exists()) {
			if (!myDir.mkdirs()) {
				throw new IOException("Couldn't create " + myDir.getAbsolutePath());
			}
		} 

		File file = new File(myDir, filename);
		// An existing file with the same name is deleted first, so createNewFile can succeed and
		// the new image replaces the old one.
		if (file.exists()) {
			file.delete();
		}

		if (!file.createNewFile()) {
			throw new IOException("Couldn't create image file " + file.getAbsolutePath());
		}

		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect. The returned absolute path is
		// what the queue stores.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.flush();
		out.close();
		return file.getAbsolutePath();
	}

	public static String getAppVersion(Context context) {
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Returns null when the package lookup fails.
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			//print the stack trace
			e1.printStackTrace();
		}

		//case in which it was not able to get the version
		return null;
	}
	
	/*
	 * Returns true if tipping is customary in country
	 */
	public static boolean isTippingCustomary(Locale locale) {
		
		ArrayList<String> COUNTRIES_WITH_TIPPING = new ArrayList<String>();
		COUNTRIES_WITH_TIPPING.add("CAN");
		COUNTRIES_WITH_TIPPING.add("USA");

		// Compares ISO 3166 alpha-3 codes, so only Canada and the United States return true. A
		// locale without a country gives an empty code and false.
		String cc = locale.getISO3Country();
		boolean result = COUNTRIES_WITH_TIPPING.contains(cc);
		Log.d(TAG, "country code = " + cc + ", is tipping customary = " + result);
		return result;
	}
	
	public static boolean hasImageExtension(String url) {
		String[] IMAGE_EXTENSIONS = {".jpeg", ".jpg", ".png"};
		for (String ext : IMAGE_EXTENSIONS) {
			// Only the string's end is checked, case-insensitively. "a.PNG" matches, but
			// "a.png?x=1" does not.
			if (url.toLowerCase(Locale.US).endsWith(ext)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Enables fast scroll on all Android versions except 3.0 through 3.2.
	 */
	public static void enableFastScrollForCompatibleAndroidVersions(ListView listview){
	    // Skips API levels 11 through 13 and enables fast scroll on all others.
	    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
	        listview.setFastScrollEnabled(true);
	    }
	}
	
	public static void setActionBarTotalText(Context context, ActionBar actionbar, String tot) {
		// A null total hides the custom view. Any other value reuses the current custom view, or
		// inflates actionbar_total_text if there is none.
		if (tot == null) {
			actionbar.setDisplayShowCustomEnabled(false);
		} else {
			View view = actionbar.getCustomView();
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.actionbar_total_text, null);
			}
	
			// The custom view must contain ActionBarTotalText, or this lookup returns null and
			// setText throws.
			final TextView count = (TextView)view.findViewById(R.id.ActionBarTotalText);
			count.setText(tot);
	
			final ActionBar.LayoutParams alignRight = new ActionBar.LayoutParams(Gravity.RIGHT | Gravity.CLIP_VERTICAL);
	
			actionbar.setCustomView(view, alignRight);
			actionbar.setDisplayShowCustomEnabled(true);
		}
	}

	public static String float2Str(Float value) {
		// Locale.US keeps a dot as the decimal mark whatever the device locale, so 3.5f gives
		// "3.50".
		return (value == null) ? null : String.format(Locale.US, "%.2f", value);
	}

	public static String decimal2Str(BigDecimal value) {
		// toPlainString never uses exponent notation, so 1E+3 prints as "1000".
		return (value == null) ? null : value.toPlainString();
	}
	
	public static boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        // This uses the platform EMAIL_ADDRESS pattern, which differs from the regex in the
	        // String overload. A String argument reaches this method only through a
	        // CharSequence-typed reference.
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}	

	public static String replaceCommasWithDecimalPoints(String localizedDecimal) {
		// Null input throws NullPointerException. stringToDecimal checks for null before calling
		// here.
		return localizedDecimal.replace(',', '.');
	}

	public static Drawable drawableFromAttr(Context themedContext, int drawableAttrId) {
		int[] attrs = new int[] { drawableAttrId };
		// The attribute is resolved against the context's theme. The TypedArray is recycled once
		// the drawable is read, so it is not used after this.
		TypedArray ta = themedContext.obtainStyledAttributes(attrs);
		Drawable drawableFromTheme = ta.getDrawable(0);
		ta.recycle();
		return drawableFromTheme;
	}

	public static void setLogoAsActionBarIcon(Context themedContext, ActionBar actionBar) {
		Drawable logoDrawable = drawableFromAttr(themedContext, R.attr.themed_ic_launcher_drawable);
		// drawableFromAttr returns null when the theme does not set the attribute. In that case
		// the action bar keeps its current icon.
		if (logoDrawable != null) {
			actionBar.setIcon(logoDrawable);
		}
	}
	
	/**
	 * Builds a URL-encoded query String out of the supplied List<NameValuePair>.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        // Form-encodes names and values as UTF-8 and adds no leading "?". For example, a=1 and
	        // b="x&y" give "a=1&b=x%26y".
	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}
}
