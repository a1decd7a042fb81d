/*
 * Collects the server endpoints, each built by appending a path or query to one host string,
 * together with request codes, intent action and result strings, preference keys and small static
 * validators. The validators are plain checks on strings: digits only, file extension extraction,
 * allow-lists for video and photo extensions, non-empty values, email format and phone format.
 * EditProfileFragment uses isValidValue, isValidEmail and isValidPhone before sending a profile.
 * It uses isInteger to tell a numeric status reply from a JSON reply.
 */
package rate.lv.pasvaldibaspolicija;

import android.telephony.PhoneNumberUtils;
import android.util.Patterns;

public abstract class Constants {
    /**
     * Ends with a slash so every path below is concatenated directly; for example, HOST +
     * "login.php" gives the full login URL.
     */
    public static final String HOST = "https://rppmobile.riga.lv/";
    public static final String VERSION_CHECK_LINKS = HOST + "allusers.php?versija";
    public static final String APP_PLAYSTORE_LINK = "https://play.google.com/store/apps/details?id=rate.lv.pasvaldibaspolicija";
    public static final String NOTEIKUMILINKS =  HOST + "index.php?m=47";
    public static final String GDPRNOTEIKUMILINKS =  HOST + "index.php?m=369&lang=lv";
    public static final String REQUESTLOGINPAGE = HOST + "login.php";
    public static final String REGISTRATIONLINK = HOST + "registration.php";
    public static final String NOTEIKUMU_LINKS = HOST + "allusers.php?noteikumu_datums=1";
    public static final String MENUJSON = HOST + "allusers.php?menu=1";
    public static final String MAPSJSON = HOST + "allusers.php?maps=1";
    public static final String EDITPROFILEDATA = HOST + "edit_profile.php";
    public static final String COMBINESOCIALLINK = HOST + "combine_social.php";
    public static final String DELETEPROFILELINK = HOST + "delete_profile.php";
    public static final String COMMONREQUESTS = HOST + "common.php";
    public static final String WITHOUTLOGINREQUESTS = HOST + "allusers.php";
    public static final String POSTPAGEIMAGE = HOST + "saveimage.php";
    public static final String POSTPAGEREPORT = HOST + "savereport.php";
    public static final String SMALLIMAGEPATH = HOST + "uploaded_images/size200/";
    /**
     * FullScreenImageActivity appends an image id and ".jpg" to this path, so id 42 requests
     * uploaded_images/42.jpg on the host.
     */
    public static final String BIGIMAGEPATH = HOST + "uploaded_images/";

    public static final int REQUEST_LOGIN = 1;
    public static final int LANGUAGE_CHANGE_REQUEST = 2950;
    public static final String ACTION_SHOW_SOS_FRAGMENT="SHOWSOSPHONES";
    public static final String ACTION_SHOW_TAKE_PHOTO_FRAGMENT="SHOWTAKEPHOTO";
    public static final String ACTION_SHOW_TAKE_VIDEO_FRAGMENT="SHOWTAKEVIDEO";
    public static final String ACTION_SHOW_CLOSEST_DEPART_FRAGMENT = "SHOWCLOSESTDEPART";
    public static final String EDITPROFILESCREEN = "EDITPROFILESCREEN";
    /**
     * EditProfileFragment turns PROFILEDELETED and PROFILESAVEDBACKTOMY into a Uri with Uri.parse
     * and passes it to the host activity.
     */
    public static final String PROFILEDELETED = "PROFILEDELETED";
    public static final String PROFILESAVEDBACKTOMY = "PROFILESAVEDBACKTOMY";
    public static final String REGISTERDONE = "REGISTERDONE";
    public static final String CLOSEFAGMENTGOMAIN = "CLOSEFAGMENTGOMAIN";

    public static final int PROVIDER_NONE = 0;
    public static final int PROVIDER_STANDALONE = 4;

    // Codes
    public static final String LETS_REFRESH_FRAGMENT_MY_NOTIFICATIONS = "LETS_REFRESH_FRAGMENT_MY_NOTIFICATIONS";
    public static final String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
    public static final int LOADING_WITH_LANG_CHANGE = 2949;
    public static final int REQUEST_FOR_COMMENT_REPORT=15;
    public static final int REQUEST_FOR_CANCEL_REPORT=16;
    public static final int MY_REQUEST_PERMISSION_CODE_PHOTO=17;
    public static final int MY_REQUEST_PERMISSION_CODE_VIDEO=18;
	public static final int MY_REQUEST_PERMISSION_LOCATION=19;
	public static final int MY_REQUEST_PERMISSION_CALL=20;
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_PROVIDER = "provider";

    public static final int REQUEST_FOR_NOTEIKUMI = 5614;
    public static final int REQUEST_CODE_INTERNET = 5674;

    public static final String PREF_AUTH_TOKEN = "auth_token";
    public static final String PREF_AUTH_PROVIDER = "auth_provider";



    /**
     * Accepts one or more ASCII digits and nothing else, so "0" and "007" pass while "-1", "", "
     * 1" and "1.5" fail. The length is not limited, so a digit string beyond int range also
     * passes.
     */
    public static boolean isInteger(String value) {
        if (value == null) {
            return false;
        }
        // Check if value has only digits
        if (value.matches("[0-9]+")) {
            return true;
        }
        return false;
    }

    public static String getFileExt(String value){
        // Takes what follows the last dot. With no dot, lastIndexOf gives -1, so the substring
        // starts at 0 and the whole name is returned: "clip.MP4" gives "mp4" and "VIDEO" gives
        // "video".
        String extension = value.substring(value.lastIndexOf(".") + 1);
        return extension.toLowerCase();
    }

    /**
     * Compares case-sensitively against lowercase names, so it expects the output of getFileExt;
     * "MP4" fails here.
     */
    public static boolean isValidVideoFile(String value) {
        if (value.equals("mp4")){
            return true;
        }
        if (value.equals("3gp")){
            return true;
        }
        if (value.equals("mkv")){
            return true;
        }
        if (value.equals("webm")){
            return true;
        }
        return false;
    }

    public static boolean isValidPhotoFile(String value) {
        if (value.equals("png")){
            return true;
        }
        if (value.equals("bmp")){
            return true;
        }
        if (value.equals("jpg")){
            return true;
        }
        if (value.equals("jpeg")){
            return true;
        }
        if (value.equals("gif")){
            return true;
        }
        return false;
    }

    /**
     * Only null and the empty string count as invalid, and then the caller's onError is returned;
     * whitespace-only text such as " " is valid.
     */
    public static boolean isValidValue(String value, boolean onError){
        if (value==null){
            return onError;
        }

        if (value.isEmpty()){
            return onError;
        }

        return true;
    }

    public final static boolean isValidEmail(String target) {
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Requires at least 8 characters, counting every symbol such as a leading "+" or spaces,
     * before the Android global phone number check runs; "1234567" is rejected by length alone.
     */
    public final static boolean isValidPhone(String target) {
        if (target == null) {
            return false;
        }
        if (target.length()<8){
            return false;
        }
        return PhoneNumberUtils.isGlobalPhoneNumber(target);
    }
}
