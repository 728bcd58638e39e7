/*
 * Connects a web page in a WebView to a native signing library: most @JavascriptInterface methods
 * either return a JSON reply string at once or return true and later push the reply into the page
 * through postMsg. Signing and verifying share one crypto session held in SessionId. CreateSession
 * opens it after the user picks a certificate and enters its password, and CreateMessageFromBuffer
 * or OpenMessageFromBuffer must fill it before SignMessage, VerifyMessage and the Get* readers are
 * called. Certificate requests follow their own chain: ReqCreateFromBuffer, then ReqAddRDN,
 * ReqSetPeriod and ReqAddExtension, then ReqBuild, ReqGetBody and ReqBuildCard, all keyed by the
 * request id the first call returns. HTTPS requests go through the library's TLS client, and their
 * bodies wait in responsesList until GetResponse collects them or Abort drops them.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state shared by all bridge calls: the open session, its hash OID, the last public key
 * card and pending HTTPS responses. JavaScript calls arrive on the WebView's background bridge
 * thread, while evaluateJavascript must run on the UI thread, so asynchronous replies are handed
 * to webView.post.
 */
public class S2JSInterface
{
	//Android elements
	Activity			context;			//Activity context
	/**
	 * Target of postMsg; replies produced after a method has returned reach the page through
	 * evaluateJavascript on this view.
	 */
	WebView				webView;			//WebView instance
	/**
	 * Default preferences of the activity; pref_logging is read from here by the constructor,
	 * refreshLog and Log.
	 */
	SharedPreferences	sharedPrefs;
	/**
	 * May be null; every call site tests it first, so a null listener just turns the callbacks
	 * off.
	 */
	OnEvents			events;

	//D1A4Mobiles elements
	D1ACrypto			CryptoLib;				//Main D1Crypto library
	/**
	 * Opened lazily by writeToLog through initLogStream; it stays null while opening fails, so
	 * each later write tries again.
	 */
	FileOutputStream	logStream;
    /**
     * 0 disables writeToLog. The constructor and refreshLog set 0 or 1 from pref_logging, while
     * Log can store any level the page passes, but only when that preference is on.
     */
    int                 log = 0;                //Global logging flag
	/**
	 * There is one slot, so a later CreateSession overwrites the id; CloseSession takes its id as
	 * an argument and leaves this field unchanged.
	 */
	int					SessionId = 0;			//Crypto session (result of CryptoCreateSession). 0 - no session
	/**
	 * Set from the aHashOID argument of CreateSession once the private key has loaded, then passed
	 * to CryptoSign; it stays empty until that happens.
	 */
	String				HashOID = "";
	/**
	 * Written by ReqBuildCard and read back by ReqGetPubKeyCard; it is reset before each new card
	 * is built.
	 */
	ByteArrayOutputStream	PublicKeyCard		= new ByteArrayOutputStream();

	/**
	 * Callbacks to the host: OnSetSitePath receives the URL path as XMLHttpRequest starts,
	 * OnClearSitePath is called when that request ends with a reply, and OnDocView gets the file
	 * DocView has just written.
	 */
	interface OnEvents {
		void OnSetSitePath(String path);
		void OnClearSitePath();
		void OnDocView(File file);
	}

	//Constructor
	public S2JSInterface(Activity activity, WebView wv, D1ACrypto d1Crypto, OnEvents events) {

		// The activity is kept for toasts, dialogs and the storage paths used later by DocView,
		// CreateSession and the request builders.
		this.context = activity;
		this.events = events;

		webView = wv;
		CryptoLib = d1Crypto;

		//Initializing globals
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Logging starts off unless pref_logging is set; Log and refreshLog change the level
		// later.
		log = (sharedPrefs.getBoolean("pref_logging", false)) ? 1 : 0;

	}

	/**
	 * Re-reads pref_logging so a preference change takes effect; any level set through Log is
	 * replaced by 0 or 1.
	 */
	void	refreshLog() {
		log = (sharedPrefs.getBoolean("pref_logging", false)) ? 1 : 0;
	}

	void	initLogStream() {
		try {

			//Creating S2 log
			File logDir = new File(AppInfo.getContext().getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + "/" + AppInfo.S2_APP_DIR_LOG);
			// The file sits in the log subfolder of the app's private S2 directory; if that folder
			// is missing, createNewFile throws and the empty catch leaves logStream null.
			File logFile = new File(logDir, "s2jsinterface.log");
			if (!logFile.exists())
				logFile.createNewFile();

			// FileOutputStream opened without an append flag truncates, so each newly opened
			// stream starts the log file empty.
			logStream = new FileOutputStream(logFile);

		} catch (Exception e) {
		}
	}

	void	writeToLog(boolean addDateTime, String data) {
		// Checked before anything is opened or formatted, so with logging off a call costs only
		// this test.
		if (log == 0)
			return ;

		try {
			// Opening is retried on every call while it keeps failing, and the write is skipped
			// when it did fail.
			if (logStream == null)
				initLogStream();

			if (logStream != null) {

				if (addDateTime) {
					//Adding date and time
					Calendar calendar = Calendar.getInstance();
					// Pattern is day.month.year then 24-hour time; a space follows before the body
					// text.
					SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					String date_time = format.format(calendar.getTime()) + " ";
					logStream.write(date_time.getBytes());
				}

				//Adding body of output
				logStream.write(data.getBytes());
				// One line per call, flushed at once so each entry reaches the file before the
				// next call.
				logStream.write("\n".getBytes());

				//flushing stream
				logStream.flush();
			}
		} catch (Exception e) {
		}
	}

    /*****************************************************/
    //Version: returns version number of S2.
    /*****************************************************/
    @JavascriptInterface
    public String	Version()
    {
        // Fixed envelope with reqid 5; the version string is inserted as it is, without escaping.
        return "{\"src\":\"s2\",\"dst\":\"\",\"type\":\"result\",\"reqid\":5,\"data\":{\"name\":\"Version\",\"type\":\"string\",\"value\":\"" + AppInfo.S2_APP_VERSION + "\"}}";
    }

    /**
     * Pending HTTPS responses keyed by the decimal request id, e.g. id 7 under "7". It is
     * synchronized because RequestThread writes it from its own thread while GetResponse and Abort
     * read it from bridge calls.
     */
    Map<String, D1ACrypto.TLSResponse> responsesList = Collections.synchronizedMap(new HashMap<String, D1ACrypto.TLSResponse>());

    /*****************************************************/
    //Log: setting logging level and path
    /*****************************************************/
    @JavascriptInterface
    public String	Log(int log, String path)
    {
		// The page can raise the level only when pref_logging is on; otherwise the level is forced
		// to 0, whatever it asks for.
		if (sharedPrefs.getBoolean("pref_logging", false))
			this.log = log; else
			this.log = 0;

		if (this.log >= 1) {
			// path is only shown in the toast; the log file location is fixed in initLogStream.
			Toast.makeText(context, "Logging is ON (" + Integer.toString(log) + "). Filename: " + path, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "Logging is OFF", Toast.LENGTH_SHORT).show();
		}

        // The reply is a fixed success of 1 whether logging ended up on or off.
        return getJSONSuccess("s2", "Log", 1);
    }

    /*****************************************************/
    //Alert: showing Alert window with message
    /*****************************************************/
    @JavascriptInterface
    public void		Alert(String msg)
    {
    	// No reply is returned; the text is shown as a long toast.
    	Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

	/*****************************************************/
	//DocView: show PDF file on the device and save it to temp file
	/*****************************************************/
	@JavascriptInterface
	public String		DocView(String name, String data)
	{
		File			tempFile;
		File			baseDir;

		// pref_save_to_downloads picks the target: the public Downloads folder, or the app's
		// external files folder named by S2_APP_NAME.
		boolean save_to_downloads = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext()).getBoolean("pref_save_to_downloads", false);

		if (save_to_downloads) {
			File publicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			// The result of mkdir is not checked, so a failure here surfaces as an exception from
			// the FileOutputStream below.
			if (!publicRoot.exists())
				publicRoot.mkdir();

			baseDir = publicRoot;
			// name is appended as given; the isInsideDir check below keeps it from resolving
			// outside baseDir.
			tempFile = new File(publicRoot, name);
		} else {
			String tempPath = context.getExternalFilesDir(AppInfo.S2_APP_NAME).getAbsolutePath();
			baseDir = new File(tempPath);
			tempFile = new File(tempPath, name);
		}
		try {
			// Rejects names such as "../x.pdf" that resolve outside baseDir before any file is
			// opened.
			if (!isInsideDir(baseDir, tempFile))
				return getJSONErrorWithText("s2", "DocView", -1, "Invalid file name");

			FileOutputStream fos = new FileOutputStream(tempFile.getAbsolutePath());

			try {
				// Base64 data decodes to the raw document bytes. A malformed string throws here,
				// the stream is closed in the catch and the exception message becomes the error
				// text.
				byte[]	contentData = Base64.decode(data, Base64.DEFAULT);
				fos.write(contentData);
				fos.close();

				//Starting application to open the file
				Tools.uriStarter(context, tempFile, "application/pdf", 30465);

				// The listener is told only after the file is written and the viewer has been
				// started.
				if (this.events != null)
					this.events.OnDocView(tempFile);

			} catch (Exception e) {
				// The stream is closed on this path too; if close itself throws, the outer catch
				// reports that exception instead.
				fos.close();
				return getJSONErrorWithText("s2", "DocView", -1, e.getMessage());
			}
		} catch (Exception e) {
			// Reached when canonical paths cannot be resolved or the file cannot be created.
			return getJSONErrorWithText("s2", "DocView", -1, e.getMessage());
		}

		// Success means the viewer was launched, not that it opened the document.
		return getJSONSuccess("s2","DocView", 1);
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so the check compares where the two
		// files really are.
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is added so "/data/docs" does not match "/data/docsX/a.pdf", which fails
		// the prefix "/data/docs/". A file equal to the directory itself also fails, since its
		// path lacks the trailing separator.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}

    /*****************************************************/
    //CreateSession
    /*****************************************************/
    @JavascriptInterface
    public boolean CreateSession(String CertMask, String HashAlg, String HashValue, int ActionFlags, String aHashOID, int Flags, final String ReqId, final String Src)
    {
		//is it mask?
		if ((CertMask != null) && (CertMask.toUpperCase().indexOf("CERTSERIAL:", 0) == 0))	CertMask = CertMask.substring(11);
		// Example: "certserial:1a2b" matches the upper-cased prefix at index 0, substring(11)
		// drops "certserial:" to give "1a2b", and upper-casing gives "1A2B". A null mask becomes
		// "".
		CertMask = CertMask == null ? "" : CertMask.toUpperCase();

		// Captured for the selector listener, which runs after this method has returned.
		final String finalHashOID = aHashOID;
		// doActionOK receives the chosen certificate's key file name and the entered password;
		// doActionCancel runs if the user backs out.
		CertSelector selector = new CertSelector(context, CertMask, new CertSelector.events() {
			@Override
			public void doActionOK(String uri, String certSN, String FileName, String Password, boolean CertFound) {
				String		SourceFolderPath;
                int         resultCode = 0;

                //Function of creating session inside selector
                File        CertFile;

                //Generating session
                SessionId = CryptoLib.CryptoCreateSession();

                // The field is written inside the listener, so the page learns the new id only
                // from the posted reply, not from this method's return value.
                if (SessionId > 0) {

                    // Key files are looked up in the EPKI subfolder of the private S2 directory,
                    // named FileName plus ".epki".
                    SourceFolderPath = context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_EPKI + "/";

                    CertFile = new File(SourceFolderPath + FileName + ".epki");

                    try {
                        //Reading file
                        byte[] ePrivKey = Tools.IOUtil.readFile(CertFile.getAbsolutePath());

                        // The file bytes and the dialog's password go to the library; 0 means the
                        // key was accepted for this session.
                        resultCode = CryptoLib.CryptoSetPrivKey(SessionId, ePrivKey, Password);

                        // HashOID changes only when the key loaded, so a failed attempt keeps the
                        // previous value.
                        if (resultCode == 0)    HashOID = finalHashOID;

                    } catch (Exception e) {
                        // A missing or unreadable key file is reported as -3.
                        resultCode = -3;
                    }

                    // On any failure the fresh session is closed and the field reset to 0, which
                    // the posted reply below tests.
                    if (resultCode != 0) {
                        CryptoLib.CryptoCloseSession(SessionId);
                        SessionId = 0;
                    }
                }

                // If CryptoCreateSession returned 0 or less, resultCode is still 0 here and the
                // error reply carries code 0.
                int finalResultCode = resultCode;
                // evaluateJavascript needs the UI thread, so the reply is posted to the WebView
                // rather than sent from the listener.
                webView.post(new Runnable() {
					@Override
					public void run() {

						if (SessionId > 0)	{
							// The success value is the session id itself, routed back with the
							// caller's ReqId and Src.
							String	JSCommand = getJSONSuccess("s2", "CreateSession", SessionId, ReqId, Src);

							postMsg(JSCommand);
						} else {

							String JSCommand = getJSONError("s2", "CreateSession", finalResultCode, ReqId, Src);
							postMsg(JSCommand);
						}
					}
				});
			}
			@Override
			public void doActionCancel() {

				webView.post(new Runnable() {
					@Override
					public void run() {

						// Cancel is reported as -2, apart from -3 for a key file failure.
						String JSCommand = getJSONError("s2", "CreateSession", -2, ReqId, Src);
						postMsg(JSCommand);

					}
				});
			}
		}, "", false);
		// show returns at once; the method answers true immediately and the real outcome arrives
		// later through postMsg.
		selector.show();

        return true;
    }

    /*****************************************************/
    //CloseSession
    /*****************************************************/
    @JavascriptInterface
    public String	CloseSession(int SessionId)
    {
		int resultCode;

		// The parameter hides the field, so the field keeps its value after closing and methods
		// that use it still pass the old id.
		resultCode = CryptoLib.CryptoCloseSession(SessionId);
        if (resultCode == 0)    return getJSONSuccess("s2", "CloseSession", 1); else return getJSONError("s2", "CloseSession", resultCode);
    }

    /*****************************************************/
    //CreateMessageFromBuffer
    /*****************************************************/
    @JavascriptInterface
    public String CreateMessageFromBuffer (String Data, int Flags)
    {
		int resultCode;
        byte[]      ArgBuffer;

        try {
            // Flags is compared for equality, not tested as bits, so Flags 3 falls to the UTF-8
            // branch here while the Req* methods treat 3 as Base64.
            if (Flags == 1) {                    //Reading from base64 (Base64.DEFAULT)
                ArgBuffer = Base64.decode(Data, Base64.DEFAULT);
            } else if (Flags == 2) {            //Reading from Hex (0xFGD827....)
                ArgBuffer = D1ACrypto.hexStringToByteArray(Data);
            } else {
                ArgBuffer = Data.getBytes("UTF-8");   //Reading buffer like from UTF-8
            }

            // Data goes into the session opened by CreateSession; with no session the call is made
            // with id 0 and its result code is passed on.
            resultCode = CryptoLib.CryptoSetCMSData(SessionId, ArgBuffer);
            if (resultCode != 0)
                return getJSONError("s2", "CreateMessageFromBuffer", resultCode);
        } catch (Exception  e) {
            e.printStackTrace();
            // Decode failures of any kind become code -1, with the stack trace printed.
            return getJSONError("s2", "CreateMessageFromBuffer", -1);
        }
        return getJSONSuccess("s2", "CreateMessageFromBuffer", 1);
    }

    /*****************************************************/
    //OpenMessageFromBuffer
    /*****************************************************/
    @JavascriptInterface
    public String OpenMessageFromBuffer(String Data, int Flags)
    {
		int resultCode;
        byte[]      ArgBuffer;

        try {
            if (Flags == 1) {                    //Reading from base64 (Base64.DEFAULT)
                ArgBuffer = Base64.decode(Data, Base64.DEFAULT);
            } else if (Flags == 2) {            //Reading from Hex (0xFGD827....)
                ArgBuffer = D1ACrypto.hexStringToByteArray(Data);
            } else {
                ArgBuffer = Data.getBytes("UTF-8");   //Reading buffer like from UTF-8
            }

            // Loads an existing signed message into the shared session for VerifyMessage,
            // GetMessageContent and GetMessageInfos. On failure the text "Error in
            // OpenMessageFromBuffer" fills the LastError.mess slot.
            resultCode = CryptoLib.CryptoLoadCMS(SessionId, ArgBuffer);
            if (resultCode == 0) return getJSONSuccess("s2", "OpenMessageFromBuffer", 1); else return getJSONError("s2", "Error in OpenMessageFromBuffer", resultCode);
        } catch (Exception  e) {
            // Unlike CreateMessageFromBuffer, this path passes the exception text back to the
            // page.
            return getJSONErrorWithText("s2", "Error in OpenMessageFromBuffer", -1, e.getMessage());
        }
    }

    /*****************************************************/
    //SignMessage
    /*****************************************************/
    @JavascriptInterface
    public String SignMessage(int ArgInt1, int ArgWideS1, int Flags)
    {
		int resultCode;

		// ArgInt1 and ArgWideS1 are not used. The hash algorithm comes from HashOID, set by the
		// last successful CreateSession, and Flags goes to the library as it is.
		resultCode = CryptoLib.CryptoSign(SessionId, HashOID, Flags);
        if (resultCode == 0)    return getJSONSuccess("s2", "SignMessage", 1); else
                                return getJSONError("s2", "Error in SignMessage", resultCode);

    }

    /*****************************************************/
    //VerifyMessage
    /*****************************************************/
    @JavascriptInterface
    public String VerifyMessage(int ArgInt1, int Flags, int TimeVerStart, int ChainVerFlags)
    {
		int		resultCode;

		// Checks the message held in the shared session; ArgInt1 and Flags are not used, and on
		// failure the funcName slot carries the text "Sign is FALSE!".
		resultCode = CryptoLib.CryptoVerify(SessionId, TimeVerStart, ChainVerFlags);
		if (resultCode == 0)    return getJSONSuccess("s2", "VerifyMessage", 1); else	return getJSONError("s2", "Sign is FALSE!", resultCode);
	}

    /*****************************************************/
    //GetMessageBody
    /*****************************************************/
    @JavascriptInterface
    public String GetMessageBody(int ArgInt1, int ArgInt2)
    {
		int		resultCode;
        // Filled by CryptoGetCMS with the whole encoded message held by the session.
        D1ACrypto.D1ByteArray       CMS = new D1ACrypto.D1ByteArray ();

		//Get CMS to BytesArray
		resultCode = CryptoLib.CryptoGetCMS(SessionId, CMS);
		// NO_WRAP keeps the Base64 on one line, so it sits inside a single JSON string value.
		if (resultCode == 0) return getJSONSuccess("s2", "GetMessageBody", Base64.encodeToString(CMS.Data, Base64.NO_WRAP)); else
                                                return getJSONError("s2", "Error in GetMessageBody", resultCode);
    }

    /*****************************************************/
    //GetMessageContent
    /*****************************************************/
    @JavascriptInterface
    public String GetMessageContent(int ArgWideS1, int Flags)
    {
		int     resultCode;

        D1ACrypto.D1ByteArray   MessageContent;

        try {
			MessageContent = new D1ACrypto.D1ByteArray();
			resultCode = CryptoLib.CryptoGetCMSData(SessionId, MessageContent);

			// Flags is matched the same way as in the loaders: 1 gives Base64, 2 gives hex, and
			// any other value is decoded as UTF-8.
			if (resultCode == 0) {

				if (Flags == 1) {        //Base64
					return getJSONSuccess("s2", "GetMessageContent", new String(Base64.encode(MessageContent.Data, Base64.NO_WRAP)));
				} else if (Flags == 2) {    //Hex
					return getJSONSuccess("s2", "GetMessageContent", D1ACrypto.byteArrayToHexString(MessageContent.Data));
				} else {                    //UTF-8
					return getJSONSuccess("s2", "GetMessageContent", new String(MessageContent.Data, "UTF-8"));
				}
			} else
				return getJSONError("s2", "GetMessageContent", resultCode);

        } catch (Exception  e) {
            // Any exception here is reported as code -1, with the trace printed.
            e.printStackTrace();
            return getJSONError("s2", "GetMessageContent", -1);
        }
    }

    /*****************************************************/
    //GetMessageInfos
    /*****************************************************/
    @JavascriptInterface
    public String GetMessageInfos(int ArgInt1, int ArgInt2, int Flags)
    {
        //Signer certificate info: subject fields by attribute OID, the issuer field last
        return getJSONSuccessObject("s2", "GetMessageInfos", 0,
                "\"cert\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 0, "", 2).toUpperCase()
                + "\",\"alghash\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 14, "", 0).toUpperCase()
                + "\",\"algsign\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 3, "", 0).toUpperCase()
                + "\",\"alg\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 4, "", 0).toUpperCase()
                + "\",\"hashval\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 15, "", 2).toUpperCase()
                + "\",\"cn\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 6, "2.5.4.3", 0)
                + "\",\"sfname\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 6, "2.5.4.4", 0)
                + "\",\"sname\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 6, "2.5.4.41", 0)
                + "\",\"smail\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 6, "1.2.840.113549.1.9.1", 0)
                + "\",\"spost\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 6, "2.5.4.12", 0)
                + "\",\"sdiv\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 6, "2.5.4.10", 0)
                + "\",\"sdep\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 6, "2.5.4.11", 0)
                + "\",\"saddr\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 6, "2.5.4.7", 0)
                + "\",\"idiv\":\"" + CryptoLib.GetMessageInfoDecoded(SessionId, ArgInt1, ArgInt2, 7, "2.5.4.10", 0) + "\"");
    }

    /*****************************************************/
    //ReleaseMessage
    /*****************************************************/
    @JavascriptInterface
    public String ReleaseMessage(int ArgInt1)
    {
        // No library call is made and ArgInt1 is unused; the session and its message stay as they
        // were.
        return getJSONSuccess("s2", "ReleaseMessage", 1);
    }

    /**
     * Returns the raw body of a finished XMLHttpRequest, not a JSON envelope, and then removes it,
     * so a second call for the same id returns "".
     */
    @JavascriptInterface
    public String GetResponse(int id, String encoding) {

		try {

            String resultText = "";
            D1ACrypto.TLSResponse response = null;

            String idKey = Integer.toString(id);
            response = responsesList.get(idKey);
            // Unknown ids, and responses already collected or aborted, give an empty string.
            if (response == null)   return "";

            //Preparing body
            if (encoding.equals("base64")) {
				// "base64" gives the body as one-line Base64. Any other value is used as a charset
				// name, unless the server named one in Content-Type, which wins: encoding "UTF-8"
				// with a server charset of "ISO-8859-1" decodes as ISO-8859-1.
				byte[]	response_base64 = Base64.encode(response.Body,  Base64.NO_WRAP);
				resultText = new String(response_base64);
            } else {
                if (response.ContentTypeEncoding != null && !response.ContentTypeEncoding.isEmpty())
                    resultText = new String(response.Body, response.ContentTypeEncoding); else
                    resultText = new String(response.Body, encoding);
            }

            //Clearing
			responsesList.remove(idKey);

			return resultText;
		} catch (Exception e) {
            // An unknown charset or a null encoding returns the exception message as if it were
            // body text.
            return e.getMessage();
        }
    }

    /*****************************************************/
    //XMLHttpRequest
    /*****************************************************/
    @JavascriptInterface
    public String XMLHttpRequest(int id, String method, String url, String headers, String body)
    {
        // Stays empty when the page passes a null body.
        byte[]          body_data = new byte[0];
        D1ACrypto.TLSResponse     response = null;
        String          idKey = "";
		int				resultCode;

        // Without the library no request can be made, so this is checked before anything else.
        if (CryptoLib == null)
            return getJSONErrorWithText("s2.xhr", "XMLHttpRequest", -1, "No D1CryptCore library loaded");

        try {

            // writeToLog returns at once while log is 0, so these lines reach the file only with
            // logging on.
            if (log >= 0) {
                writeToLog(false, "-----------------------------------------------------------------------------------------");
                writeToLog(true, "");
                writeToLog(false, method + " " + url + body);
            }

			// Uri.parse does not validate; a URL without a scheme leaves getScheme null, and the
			// resulting exception is returned by the final catch.
			Uri		connectURL = Uri.parse(url);
			String	connectHost, connectPath;
			int		connectPort;
			// The listener hears the path before the scheme check, so it is also called for
			// rejected non-HTTPS URLs.
			if (this.events != null)	this.events.OnSetSitePath(connectURL.getPath());

			if (!connectURL.getScheme().toLowerCase().equals("https"))
				return getJSONErrorWithText("s2.xhr", "XMLHttpRequest", -1, "Only HTTPS protocol supported");

			//Detecting port
			connectPort = connectURL.getPort();
			// With no explicit port, the HTTPS default 443 is used.
			if (connectPort == -1)	connectPort = 443;
			connectHost = connectURL.getHost();

			//Detecting path
			connectPath = connectURL.getEncodedPath();
			String query = connectURL.getEncodedQuery();
			if ((query != null) && (!query.isEmpty()))	connectPath += "?" + query;

            // String.getBytes uses the platform default charset.
            if (body != null)   body_data = body.getBytes();

            //Sending Request
            response = new D1ACrypto.TLSResponse();
            idKey = Integer.toString(id);
            // Registered before TLSConnect so that Abort, called from another bridge call while an
            // async request is running, can find this response object.
            responsesList.put(idKey, response);

			// Blocks until the exchange ends; the application's noCheckTLSServerCert setting is
			// passed to the library as the last argument.
			resultCode = CryptoLib.TLSConnect(connectHost, connectPort, connectPath, method, headers, body_data, response, 0, AppInfo.getApplication().noCheckTLSServerCert);

			if (log >= 0) {
				writeToLog(false, "-----------------------------------------------------------------------------------------");
				writeToLog(true, "");
				// The TLS result is written in hex and the HTTP status in decimal.
				writeToLog(false, "TLS: " + Integer.toHexString(resultCode) + ", HTTP: " + Integer.toString(response.StatusCode) + ", content-type:  " + response.ContentType + ", content-length: " + Integer.toString(response.ContentLength));
			}

			// 0 from TLSConnect means the TLS exchange finished; the HTTP status is handled
			// separately below.
			if (resultCode == 0) {	//TLS connection Ok

				if (log >= 0) {
					writeToLog(false, new String(response.Body));
					writeToLog(false, "");
				}

                //Packing status to object
                if (response.StatusCode == HttpURLConnection.HTTP_NOT_MODIFIED)   {
                    // A 304 drops the stored body and answers with code -4, so the page has
                    // nothing to collect through GetResponse.
                    responsesList.remove(idKey);
                    if (this.events != null)	this.events.OnClearSitePath();
                    return getJSONError("s2.xhr", "XMLHttpRequest", -4);
                }

                //Adding headers
                Map<String ,String> headers_added = new HashMap<String, String>();
                // The headers come from a HashMap, so the JSON object lists them in no fixed
                // order.
                String              headers_added_text = "";

                if (response.Connection != null)    headers_added.put("Connection", response.Connection);
                if (response.AcceptRanges != null)  headers_added.put("Accept-Ranges", response.AcceptRanges);
                if (response.CacheControl != null)  headers_added.put("Cache-Control", response.CacheControl);
                if (response.Date != null)  headers_added.put("Date", response.Date);
                // A Content-Length of 0 is left out, like the null fields.
                if (response.ContentLength != 0)  headers_added.put("Content-Length", String.valueOf(response.ContentLength));
                if (response.LastModified != null)  headers_added.put("Last-Modified", response.LastModified);
                if (response.Server != null)  headers_added.put("Server", response.Server);

                if (response.ContentType != null) {
                    if ((response.ContentTypeEncoding != null) && (!response.ContentTypeEncoding.isEmpty())) {
                        headers_added.put("Content-Type", response.ContentType + "; charset=" + response.ContentTypeEncoding);
                    } else {
                        headers_added.put("Content-Type", response.ContentType);
                        // Set to empty rather than null, so the ContentTypeEncoding field below
                        // and GetResponse both see "" and GetResponse falls back to the caller's
                        // encoding.
                        response.ContentTypeEncoding = "";
                    }
                }

                //Collecting JSON for headers
                for (String header_name: headers_added.keySet()) {
                    // The first pair is written without a leading comma; two headers give
                    // "Server": "x","Date": "y".
                    if (headers_added_text.isEmpty())
                        headers_added_text += "\"" + header_name + "\": " + JSONObject.quote(headers_added.get(header_name)); else
                        headers_added_text += "," + "\"" + header_name + "\": " + JSONObject.quote(headers_added.get(header_name));
                }

                //Closing connection and exit
				if (this.events != null)	this.events.OnClearSitePath();
				// The body stays in responsesList for GetResponse; this reply carries status,
				// content type and headers, with reqid set to the request id.
				return getJSONSuccessObject("s2.xhr", "XMLHttpRequest", id, "\"StatusCode\": " + response.StatusCode + "," + "\"StatusText\": " + JSONObject.quote(response.StatusText) + "," + "\"ContentType\": " + JSONObject.quote(response.ContentType) + ",\"ContentTypeEncoding\": " + JSONObject.quote(response.ContentTypeEncoding) + ",\"headers\": {" + headers_added_text + "}");

			} else {		//TLS connection is not ok
				// A failed connection drops its entry, and the library code is shown in hex in the
				// message.
				responsesList.remove(Integer.toString(id));
				if (this.events != null)	this.events.OnClearSitePath();
				return getJSONErrorWithText("s2.xhr", "XMLHttpRequest", -1, "TLS connection error: " + Integer.toHexString(resultCode));
			}

        } catch (Exception  e) {
            // Any exception, including one from a missing scheme, becomes -1 with its message.
            return getJSONErrorWithText("s2.xhr", "XMLHttpRequest", -1, e.getMessage());
        }
    }

	//Class for runnin async requests
	class RequestThread extends Thread {
        /**
         * Fields are filled by SetParameters before start and are not changed by the thread
         * afterwards.
         */
        int     id;
        String  method;
        String  url;
        String  headers;
        String  requestBody;

        @Override
        public void run() {
            super.run();
            // The blocking request runs off the bridge thread, and its reply, success or error, is
            // then posted to the UI thread because evaluateJavascript must be called there.
            final String  result = XMLHttpRequest(id, method, url, headers, requestBody);
			webView.post(new Runnable() {
				@Override
				public void run() {
					postMsg(result);
				}
			});
        }

        public void	SetParameters(int id, String method, String url, String headers, String requestBody) {
            this.id = id;
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.requestBody = requestBody;
        }
    }

    @JavascriptInterface
    public String XMLHttpRequestAsync(int id, String method, String url, String headers, String body)
    {
        //Sending Request
        RequestThread   requestThread = new RequestThread();
        requestThread.SetParameters(id, method, url, headers, body);
        // Each call starts a new thread, so replies arrive in completion order. A success reply
        // carries the request id as reqid, while error replies carry reqid 1.
        requestThread.start();

        // This only means the thread started, not that the request succeeded.
        return getJSONSuccess("s2.xhr", "XMLHttpRequestAsync", 1);
    }

    @JavascriptInterface
    public String	Abort(int id)
    {
        D1ACrypto.TLSResponse 	response = null;
        String          idKey;

        try {
            idKey = Integer.toString(id);
            response = responsesList.get(idKey);

            // For an unknown id response is null and the catch absorbs the error, so Abort reports
            // success whether or not a request was found.
            CryptoLib.TLSAbort(response.ConnectionId);
            // Removing the entry makes a later GetResponse for this id return "".
            if (response != null)   responsesList.remove(idKey);
        } catch (Exception e) {}

		return getJSONSuccess("s2.xhr", "Abort", 1);
    }

    /*****************************************************/
    //ReqCreateFromBuffer
    /*****************************************************/
    @JavascriptInterface
    public String	ReqCreateFromBuffer(String Data, int Flags)
    {
        int     SessionId;
        byte[]      DataBuffer;

        // A local session, separate from the SessionId field; its id becomes the RequestID for the
        // other Req* calls.
        SessionId = CryptoLib.CryptoCreateSession();

        // Flags is tested as bits and bit 1 wins, so Flags 3 decodes as Base64; the full Flags
        // value also goes to the library.
        if ((Flags & 1) != 0) {
            DataBuffer = Base64.decode(Data, Base64.DEFAULT);
        } else if ((Flags & 2) != 0) {  //Hex format
            DataBuffer = D1ACrypto.hexStringToByteArray(Data);
        } else {
            DataBuffer = Data.getBytes();
        }

        // On failure the new session is closed and -1 is returned, whatever code the library gave.
        if (CryptoLib.CryptoReqCreateFromBuffer(SessionId, DataBuffer, Flags) == 0)
            return getJSONSuccess("s2", "ReqCreateFromBuffer", SessionId); else {
                CryptoLib.CryptoCloseSession(SessionId);
                return getJSONError("s2", "ReqCreateFromBuffer", -1);
            }
    }

    /*****************************************************/
    //ReqRelease
    /*****************************************************/
    @JavascriptInterface
    public String	ReqRelease(int SessionId)
    {
		int resultCode;

		resultCode = CryptoLib.CryptoReqRelease(SessionId);

        // CloseSession is attempted only after the request was released; a release failure returns
        // its own code and leaves the session open.
        if (resultCode == 0) {
			resultCode = CryptoLib.CryptoCloseSession(SessionId);
            if (resultCode == 0)    return getJSONSuccess("s2", "ReqRelease", 1); else	return getJSONError("s2", "ReqRelease", resultCode);
        } else return getJSONError("s2", "ReqRelease", resultCode);
    }

    /*****************************************************/
    //ReqAddRDN
    /*****************************************************/
    @JavascriptInterface
    public String ReqAddRDN(int RequestID, String OID, String Value, int Tag, int Flags)
		{
        byte[]		ValueBuffer;
		String		ValueString;
		int resultCode = -1;

		try {
			// Bits 1 and 2 choose how Value is decoded, as in ReqCreateFromBuffer; bit 4 below
			// then decides how those bytes are read as text.
			if ((Flags & 1) != 0) {       //Base64
				ValueBuffer = Base64.decode(Value, Base64.DEFAULT);
			} else if ((Flags & 2) != 0) {  //Hex format
				ValueBuffer = D1ACrypto.hexStringToByteArray(Value);
			} else {                        //Simple text
				ValueBuffer = Value.getBytes();
			}

			if ((Flags & 4) != 0) {           //UTF16BE
				ValueString = new String(ValueBuffer, "UTF-16BE");
			} else {                                //Assuming that string is in UTF-8
				ValueString = new String(ValueBuffer);
			}

			// Tag 12 values are re-encoded as UTF-16BE, other tags in the default charset.
			// Example: Value "0041" with Flags 6 gives bytes 00 41, read as "A", then sent as 00
			// 41 for tag 12 or as 41 for any other tag.
			if (Tag == 12) { //Checking for UTF16 string
				ValueBuffer = ValueString.getBytes("UTF-16BE");
			} else ValueBuffer = ValueString.getBytes();

			resultCode = CryptoLib.CryptoReqAddRDN(RequestID, OID, ValueBuffer, Tag, Flags);
			if (resultCode == 0) {
				return getJSONSuccess("s2", "ReqAddRDN", 1);
			} else
				return getJSONError("s2", "ReqAddRDN", resultCode);

		} catch (Exception e) {
            // resultCode is assigned only by the library call, so decode and charset failures
            // report -1.
            return getJSONError("s2", "Encoding error in ReqAddRDN", resultCode);
        }
    }

	/*****************************************************/
	//ReqSetPeriod
	/*****************************************************/
	@JavascriptInterface
	public String ReqSetPeriod(int requestId, String validNotBefore, String validNotAfter, String alternativeNameAndLength, int flags)
	{
		// The dates and the alternative name string go to the library unchanged, together with
		// flags.
		int resultCode = CryptoLib.CryptoReqSetPeriod(requestId, validNotBefore, validNotAfter, alternativeNameAndLength, flags);

		if (resultCode == 0) return getJSONSuccess("s2", "ReqSetPeriod", 1); else return getJSONError("s2", "ReqSetPeriod", resultCode);
	}

    /*****************************************************/
    //ReqAddExtension
    /*****************************************************/
    @JavascriptInterface
    public String ReqAddExtension(int				RequestID,
                    String				OID,
                    String				Value,
                    int				     Tag,
                    int				     Flags)
    {
        byte[]		ValueBuffer;
		int 		resultCode;

        // There is no catch around these decodes, so a malformed Base64 value throws out of this
        // method.
        if ((Flags & 1) != 0) {       //Base64
            ValueBuffer = Base64.decode(Value, Base64.DEFAULT);
        } else if ((Flags & 2) != 0) {  //Hex format
            ValueBuffer = D1ACrypto.hexStringToByteArray(Value);
        } else {                        //Simple text
            ValueBuffer = Value.getBytes();
        }

        // Here bit 16, not bit 4 as in ReqAddRDN, asks for UTF-16BE, after the bytes are read as
        // default-charset text; if conversion fails the decoded bytes are kept.
        if ((Flags & 16) != 0) {           //UTF16BE
            try {
                ValueBuffer = new String(ValueBuffer).getBytes("UTF-16BE");
            } catch (Exception e) {}
        }

		resultCode = CryptoLib.CryptoReqAddExtension(RequestID, OID, ValueBuffer, Tag, Flags);

		if (resultCode == 0) {
			return getJSONSuccess("s2","ReqAddExtension", 1);
		} else
			return getJSONError("s2","ReqAddExtension", resultCode);

	}

    /*****************************************************/
	//ReqBuildPassDialog
    /*****************************************************/
    public void ReqBuildPassDialog(final int RequestID, final String SignOID, final int Flags, final String ReqId, final String Src) {

		//Rnd creation
		RngDialog rng = new RngDialog(context, 64, true, new RngDialog.eventsListener() {
			// Cancelling the random-data dialog ends the build with -1.
			@Override
			public void onCancel() {
				webView.post(new Runnable() {
					@Override
					public void run() {

						String JSCommand = getJSONError("s2", "ReqBuild", -1, ReqId, Src);
						postMsg(JSCommand);
					}
				});
			}

			@Override
			public void onGenerated(byte[] rng) {

				// Once the 64 random bytes are collected, the password dialog asks for the
				// password that will protect the new key.
				Tools.TwoPassDialog(context, "Запрос на сертификат", "Создать запрос", "Отмена", new Tools.OnClickStringListener() {
					@Override
					public void OnEntered(String text) {

                        int resultCode;
                        D1ACrypto.D1ByteArray arrayResult = new D1ACrypto.D1ByteArray();
                        // The first and last 32 bytes are passed as two separate random inputs,
                        // and RND1 is used again when the key is saved.
                        byte RND1[] = Arrays.copyOfRange(rng, 0, 32);
                        byte RND2[] = Arrays.copyOfRange(rng, 32, 64);
						D1ACrypto.D1ByteArray arrayBody = new D1ACrypto.D1ByteArray();

						// Each step runs only if the previous one returned 0, and the first
						// nonzero code is reported: build, read value 1 whose bytes name the
						// files, save the CSR, then save the key under the entered password.
						resultCode = CryptoLib.CryptoReqBuild(RequestID, SignOID, Flags, RND1, RND2);
						if (resultCode == 0) {
							resultCode = CryptoLib.CryptoGetValue(RequestID, 1, arrayResult);
							if (resultCode == 0) {

								//Сохраняем в файл CSR
								resultCode = CryptoLib.CryptoReqSaveBody(RequestID, D1ACrypto.getCSRFileName(context, arrayResult.Data, true), 0);

								if (resultCode == 0) {
									//Сохраняем в EPKI с тем же ПИН паролем, что указал пользователь
									resultCode = CryptoLib.CryptoSavePrivKey(RequestID, text, RND1, D1ACrypto.getEPKIFileName(context, arrayResult.Data, true, false), 0);
								}
							}
						}

						// A copy is made so the posted Runnable can capture it.
						int finalResultCode = resultCode;
						webView.post(new Runnable() {
							@Override
							public void run() {
								if (finalResultCode == 0) {
									String JSCommand = getJSONSuccess("s2", "ReqBuild", 1, ReqId, Src);
									postMsg(JSCommand);
								} else {
									String JSCommand = getJSONError("s2", "ReqBuild", finalResultCode, ReqId, Src);
									postMsg(JSCommand);
								}
							}
						});
					}
					@Override
					public void OnCanceled() {
						webView.post(new Runnable() {
							@Override
							public void run() {

								// Cancelling the password dialog also gives -1, the same code as
								// cancelling the random-data dialog.
								String JSCommand = getJSONError("s2", "ReqBuild", -1, ReqId, Src);
								postMsg(JSCommand);
							}
						});
					}
				});
			}
		});
		rng.show();
    }

    /**
     * Returns true at once; the build runs only after both dialogs, and its outcome is pushed
     * later with ReqId and Src.
     */
    @JavascriptInterface
	public boolean ReqBuild(int RequestID, String SignOID, int Flags, final String ReqId, final String Src) {
		ReqBuildPassDialog(RequestID, SignOID, Flags, ReqId, Src);
		return true;
    }

	/*****************************************************/
	//ReqBuildWithGetBody
	/*****************************************************/
	@JavascriptInterface
	public boolean ReqBuildWithGetBody(int RequestID, String SignOID, int Flags, int GetFlags, final String ReqId, final String Src)
	{
		//Rnd creation
		RngDialog rng = new RngDialog(context, 64, true, new RngDialog.eventsListener() {
			// Cancel replies from this method use the name "ReqBuild", not "ReqBuildWithGetBody".
			@Override
			public void onCancel() {
				webView.post(new Runnable() {
					@Override
					public void run() {

						String JSCommand = getJSONError("s2", "ReqBuild", -1, ReqId, Src);
						postMsg(JSCommand);
					}
				});
			}

			@Override
			public void onGenerated(byte[] rng) {

				Tools.TwoPassDialog(context, "Запрос на сертификат", "Создать запрос", "Отмена", new Tools.OnClickStringListener() {
					@Override
					public void OnEntered(String text) {

						int resultCode;
						D1ACrypto.D1ByteArray arrayResult = new D1ACrypto.D1ByteArray();
						byte RND1[] = Arrays.copyOfRange(rng, 0, 32);
						byte RND2[] = Arrays.copyOfRange(rng, 32, 64);
						D1ACrypto.D1ByteArray arrayBody = new D1ACrypto.D1ByteArray();

						// Same chain as ReqBuildPassDialog, plus a read of the built request body
						// in GetFlags format once the key is saved.
						resultCode = CryptoLib.CryptoReqBuild(RequestID, SignOID, Flags, RND1, RND2);
						if (resultCode == 0) {
							resultCode = CryptoLib.CryptoGetValue(RequestID, 1, arrayResult);
							if (resultCode == 0) {

								//Сохраняем в файл CSR
								resultCode = CryptoLib.CryptoReqSaveBody(RequestID, D1ACrypto.getCSRFileName(context, arrayResult.Data, true), 0);

								if (resultCode == 0) {
									//Сохраняем в EPKI с тем же ПИН паролем, что указал пользователь
									resultCode = CryptoLib.CryptoSavePrivKey(RequestID, text, RND1, D1ACrypto.getEPKIFileName(context, arrayResult.Data, true, false), 0);

									if (resultCode == 0) {
										resultCode = CryptoLib.CryptoReqGetBody(RequestID, arrayBody, GetFlags);
									}
								}
							}
						}

						int finalResultCode = resultCode;
						String JSCommand = "";

						// The reply text is built here, outside the posted Runnable: GetFlags bit
						// 1 gives Base64, bit 2 gives hex, otherwise default-charset text.
						if (finalResultCode == 0) {
							if ((GetFlags & 1) != 0) {
								JSCommand = getJSONSuccess("s2", "ReqBuildWithGetBody", new String(Base64.encode(arrayBody.Data, Base64.NO_WRAP)), ReqId, Src);
							} else if ((GetFlags & 2) != 0) {
								JSCommand = getJSONSuccess("s2", "ReqBuildWithGetBody", D1ACrypto.byteArrayToHexString(arrayBody.Data), ReqId, Src);
							} else
								JSCommand = getJSONSuccess("s2", "ReqBuildWithGetBody", new String(arrayBody.Data), ReqId, Src);
						}
						final String jsCMDResult = JSCommand;

						webView.post(new Runnable() {
							@Override
							public void run() {
								if (finalResultCode == 0) {
									postMsg(jsCMDResult);
								} else {
									String JSCommand = getJSONError("s2", "ReqBuildWithGetBody", finalResultCode, ReqId, Src);
									postMsg(JSCommand);
								}
							}
						});
					}
					@Override
					public void OnCanceled() {
						webView.post(new Runnable() {
							@Override
							public void run() {

								String JSCommand = getJSONError("s2", "ReqBuild", -1, ReqId, Src);
								postMsg(JSCommand);
							}
						});
					}
				});
			}
		});
		// The method answers true right away; the result arrives later through postMsg.
		rng.show();

		return true;
	}

	/*****************************************************/
    //ReqGetBody
    /*****************************************************/
    @JavascriptInterface
    public String ReqGetBody(int RequestID, int Flags)
    {
		int     resultCode;
        D1ACrypto.D1ByteArray	arrayBody = new D1ACrypto.D1ByteArray();

        resultCode = CryptoLib.CryptoReqGetBody(RequestID, arrayBody, Flags);

        if (resultCode == 0) {
            // Bits are tested in order, so Flags 3 returns Base64; 0 returns the body as
            // default-charset text.
            if ((Flags & 1) != 0) {
                return getJSONSuccess("s2", "ReqGetBody", new String(Base64.encode(arrayBody.Data, Base64.NO_WRAP)));
            } else if ((Flags & 2) != 0) {
                return getJSONSuccess("s2", "ReqGetBody", D1ACrypto.byteArrayToHexString(arrayBody.Data));
            } else
            return getJSONSuccess("s2", "ReqGetBody", new String(arrayBody.Data));
        } else return getJSONError("s2", "ReqGetBody", resultCode);
    }

    /*****************************************************/
    //ReqBuildCard
    /*****************************************************/
    @JavascriptInterface
    public String ReqBuildCard(int RequestID, String ExcludeList, int flags)
    {
		int     resultCode;
        D1ACrypto.D1ByteArray	arrayResult = new D1ACrypto.D1ByteArray();
        D1ACrypto.CertInfo			sCertInfo = new D1ACrypto.CertInfo();
		// pref_pkcard_pdf picks the card format passed to CreatePKCard.
		boolean make_pdf_card = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_pkcard_pdf", false);

        // Value 1 is the same value ReqBuild used to name the CSR file, so a CSR saved by a
        // successful ReqBuild is expected here.
        resultCode = CryptoLib.CryptoGetValue(RequestID, 1, arrayResult);
        if (resultCode == 0) {

            resultCode = D1ACrypto.NativeGetCSRInfo(D1ACrypto.getCSRFileName(context, arrayResult.Data, true), sCertInfo);
            if (resultCode == 0) {

				// Cleared first so the buffer keeps no bytes from an earlier card.
				PublicKeyCard.reset();

				// A false result from CreatePKCard becomes -2.
				if (D1ACrypto.CreatePKCard(context, sCertInfo, PublicKeyCard, make_pdf_card))	return getJSONSuccess("s2", "ReqBuildCard", 1); else return getJSONError("s2", "ReqBuildCard", -2);
            } else return getJSONError("s2", "ReqBuildCard", resultCode);
        } else return getJSONError("s2", "ReqBuildCard", resultCode);

    }

    /*****************************************************/
    //ReqGetPubKeyCard
    /*****************************************************/
    @JavascriptInterface
    public String ReqGetPubKeyCard(int ArgInt1, int Flags)
    {
		// ArgInt1 is unused; this returns whatever the last ReqBuildCard stored, which is an empty
		// value before any card is built.
		byte[]      ArrayValue = PublicKeyCard.toByteArray();

        if ((Flags & 1) != 0) {
            return getJSONSuccess("s2", "ReqGetPubKeyCard", new String(Base64.encode(ArrayValue, Base64.NO_WRAP)));
        } else if ((Flags & 2) != 0) {
            return getJSONSuccess("s2", "ReqGetPubKeyCard", D1ACrypto.byteArrayToHexString(ArrayValue));
        } else return getJSONSuccess("s2", "ReqGetPubKeyCard", new String(ArrayValue));
    }

	/*****************************************************/
	//GetFCMToken
	/*****************************************************/
	@JavascriptInterface
	public boolean GetFCMToken(final String ReqId, final String Src)
	{
		// getInstanceId completes asynchronously, and Task listeners added without an executor run
		// on the main thread, so postMsg is called directly here.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				try {
					// getResult throws when the task failed, which the catch reports as -1.
					postMsg(getJSONSuccess("s2", "GetFCMToken", task.getResult().getToken() ,ReqId, Src));
				} catch (Exception e) {
					postMsg(getJSONError("s2", "GetFCMToken", -1, ReqId, Src));
				}
			}
		});

		return true;
	}

    /*****************************************************/
    //Internal functions
    /*****************************************************/
    //The reply goes to the page inside a single-quoted JS string, so backslashes and quotes are escaped
    void postMsg(String json) {
        // The page must define d1object.postMsg; the null callback discards the result of the
        // evaluation.
        webView.evaluateJavascript("d1object.postMsg('" + json.replace("\\", "\\\\").replace("'", "\\'") + "');", null);
    }

    public String	getJSONError(String src, String funcName, int errCode)
    {
        // reqid is fixed at 1 and mess at "Error in method"; funcName is placed unescaped in
        // LastError.mess.
        return "{\"src\":\"" + src + "\",\"dst\":\"\",\"type\":\"error\",\"reqid\":1,\"data\":{\"code\":" + Integer.toString(errCode) + ",\"mess\":\"Error in method\",\"LastError\":{\"mess\":\"" + funcName + "\"}}}";
    }

    public String	getJSONErrorWithText(String src, String funcName, int errCode, String errText)
    {
        // errText goes through JSONObject.quote, so quotes and newlines in exception messages
        // still yield valid JSON.
        return "{\"src\":\"" + src + "\",\"dst\":\"\",\"type\":\"error\",\"reqid\":1,\"data\":{\"code\":" + Integer.toString(errCode) + ",\"mess\":" + JSONObject.quote(errText) + ",\"LastError\":{\"mess\":\"" + funcName + "\"}}}";
    }

    public String	getJSONError(String src, String funcName, int errCode, String ReqId, String Src)
    {
        // ReqId is inserted without quotes, so it must be a JSON literal such as a number; Src is
        // placed inside quotes without escaping.
        return "{\"src\":\"" + src + "\",\"dst\":\"" + Src + "\",\"type\":\"error\",\"reqid\":" + ReqId + ",\"data\":{\"code\":" + Integer.toString(errCode) + ",\"mess\":\"Error in method\",\"LastError\":{\"mess\":\"" + funcName + "\"}}}";
    }

    public String	getJSONSuccess(String src, String funcName, int resultCode)
    {
        // Synchronous replies use reqid 0 and a numeric value.
        return "{\"src\":\"" + src + "\",\"dst\":\"\",\"type\":\"result\",\"reqid\":0,\"data\":{\"name\":\"" + funcName + "\",\"type\":\"number\",\"value\":" + Integer.toString(resultCode) + "}}";
    }

    public String	getJSONSuccess(String src, String funcName, String value)
    {
        // The value is quoted by JSONObject.quote, so Base64, hex or decoded text can be returned
        // safely inside the string.
        return "{\"src\":\"" + src + "\",\"dst\":\"\",\"type\":\"result\",\"reqid\":0,\"data\":{\"name\":\"" + funcName + "\",\"type\":\"string\",\"value\":" + JSONObject.quote(value) + "}}";
    }

	public String	getJSONSuccess(String src, String funcName, String value, String ReqId, String Src)
	{
		// Asynchronous string replies route back to the caller through the raw ReqId and Src.
		return "{\"src\":\"" + src + "\",\"dst\":\"" + Src + "\",\"type\":\"result\",\"reqid\":" + ReqId + ",\"data\":{\"name\":\"" + funcName + "\",\"type\":\"string\",\"value\":" + JSONObject.quote(value) + "}}";
	}

    public String	getJSONSuccess(String src, String funcName, int resultCode, String ReqId, String Src)
    {
        return "{\"src\":\"" + src + "\",\"dst\":\"" + Src + "\",\"type\":\"result\",\"reqid\":" + ReqId + ",\"data\":{\"name\":\"" + funcName + "\",\"type\":\"number\",\"value\":" + Integer.toString(resultCode) + "}}";
    }

    public String	getJSONSuccessObject(String src, String funcName, int requestId, String objParamsList)
    {
        // objParamsList must be comma-separated key/value pairs without braces; it is inserted
        // unchecked.
        return "{\"src\":\"" + src + "\",\"dst\":\"\",\"type\":\"result\",\"reqid\":" + Integer.toString(requestId) + ",\"data\":{\"name\":\"" + funcName + "\",\"type\":\"object\",\"value\":{" + objParamsList + "}}}";
    }

    @JavascriptInterface
    public String	CheckS2()
    {
        // A fixed reply the page can use to detect that the bridge is present.
        return "{\"src\":\"s2\",\"dst\":\"\",\"type\":\"check_s2\",\"reqid\":1,\"data\":{\"code\":0,\"mess\":\"ok_s2\"}}";
    }

}
