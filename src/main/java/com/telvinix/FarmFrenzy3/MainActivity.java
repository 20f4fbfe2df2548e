/*
 * Starts the game only after its settings and resources are ready. Init copies game.xml from the
 * APK assets into the external files directory, unless a .loadmain marker file is present there,
 * and reads download, Wi-Fi and debug settings from it. It then hands those settings to
 * ResourcesManager, whose success callback runs startGame and whose failure callback finishes the
 * activity. Lifecycle events, activity results and back presses are forwarded to MarketingTools
 * and ResourcesManager. Static helpers act on the current self() activity, and tweets and shares
 * are reported to native code through onTweet and onFacebookShared.
 */
package com.telvinix.FarmFrenzy3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alawar.AlawarSubscriber.SubscriberActivity;
import com.facebook.model.GraphUser;
import com.telvinix.GoogleMarketAppDetails;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.facebook.FacebookCallback;
import com.telvinix.marketing.IGameActivity;
import com.telvinix.marketing.MarketingTools;
import com.telvinix.resourcesmanager.ResourcesManager;
import com.telvinix.sf.CAndroidApplication;
import com.telvinix.twitter.TwitterWrapperCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Overrides Init so that the base class start is deferred; the base Init runs only from startGame,
 * once resources are confirmed.
 */
public class MainActivity extends com.telvinix.sf.MainActivity implements IGameActivity {
	protected final String GAME_XML = "game.xml";
	protected final String GAME_PACK = "game.pack";
	protected final String RESOURCES_PACK = "resources.pack";
	/**
	 * Names a file in the external files directory that holds one decimal long; updateGamePackCrc
	 * writes it and checkGamePackCrc compares against it.
	 */
	static final String CRC_FILE = ".crc";
	
	/**
	 * Only this file's name is passed to ResourcesManager; the directory is passed to it
	 * separately.
	 */
	private  File    mVersionFlag;
	/**
	 * Stays null when the settings element has no download_link attribute, and is passed on to
	 * ResourcesManager.init as it is.
	 */
	private  String  mDownloadLink; 
	private  boolean mCheckWiFi;
	
	private  LinearLayout  layout;
    private  ProgressBar   progressBar;
    private  TextView      percentsView;
    private  Thread        thread;
    /**
     * unpackFile checks this after each chunk it copies, so setting it to true makes the copy
     * throw and delete the partial file.
     */
    private  boolean       cancelUnpacking;
    /**
     * Static, and nothing in this class sets it back to false once a debug assembly or debug="2"
     * in game.xml has set it.
     */
    private  static boolean isDebugMode = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketingTools.onCreate(savedInstanceState);
	}
	
	@Override
	protected void Init() {
		layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout, new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        mVersionFlag = new File(getExternalFilesDir(), "version.txt");	
        
        // With the marker present, game.xml is not copied, so the copy already on external storage
        // is parsed; if there is none, parsing throws and the error dialog is shown.
        boolean forceStart = new File(getExternalFilesDir(), ".loadmain").exists();
        
        try {
			if (!forceStart) {
				Utils.unpackAssetsFile(GAME_XML, this, getExternalFilesDir());	
			}			
			parseGameXml();
		} catch (Exception e) {
			onError(e.getMessage());
			// Returning here leaves ResourcesManager uninitialised, so the game never starts;
			// cancelling the dialog finishes the activity.
			return;
		}     
        
        if (CAndroidApplication.isDebugAssembly()) {
        	isDebugMode = true;
        }
        
        // parseGameXml has already run, so a debug="2" setting counts here as well as the assembly
        // flag.
        if (isDebugMode) {
        	Log.setLogLevel(android.util.Log.VERBOSE);
        }
        
        MarketingTools.init(this);
        ResourcesManager.init(mDownloadLink, getExternalFilesDir().getPath(),
				mVersionFlag.getName(), false, mCheckWiFi, getPublicKey(), this, new ResourcesManager.ResourceManagerCallback() {
					@Override
					public void downloadSucessfull() {
						startGame();
					}

					@Override
					public void downloadFailed() {
						finish();
					}
				});
		// Must follow init, because it uses the link, directory and callback that init just
		// stored.
		ResourcesManager.checkResources();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each new intent makes the resources be checked again.
		ResourcesManager.checkResources();
		MarketingTools.OnNewIntent(intent);
	}  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MarketingTools.handleActivityResult(requestCode, resultCode, data);
		ResourcesManager.handleActivityResult(requestCode, resultCode, data);
		// Both managers see the result before the base class handles it.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() { 
		MarketingTools.onDestroy();
		// Ends the whole process after marketing cleanup, so static state such as isDebugMode does
		// not carry over to the next launch.
		System.exit(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MarketingTools.onResume();
	}

	

	private void createProgressBar() {
		// The null check means repeat calls add no more views to the layout.
		if (progressBar == null) {
		 progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		 layout.addView(progressBar, new LinearLayout.LayoutParams(
		                 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		 percentsView = new TextView(this, null, android.R.attr.textAppearanceLarge);
		 layout.addView(percentsView, new LinearLayout.LayoutParams(
		                 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	private void onError(String message) {
		// Posting to the layout builds the dialog on the UI thread, even when onError is called
		// from another thread.
		layout.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(message).setTitle("Error")
					.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
		                	finish();
		                }
					});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Reads only the document's top-level nodes, so settings must be the root element; it stops at
	 * the first match. Values are compared exactly: check_wifi="TRUE" leaves mCheckWiFi false, and
	 * only debug="2" turns debug mode on.
	 */
	private void parseGameXml() throws ParserConfigurationException, SAXException, IOException {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// game.xml lives on external storage, so refuse DTDs and their entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new File(getExternalFilesDir(), GAME_XML));
		NodeList rootNodes = doc.getChildNodes();	
		for (int i=0; i<rootNodes.getLength(); ++i) {
			Node rootNode = rootNodes.item(i);
			if (rootNode.getNodeName().equals("settings")) {
				NamedNodeMap attrs = rootNode.getAttributes();
				attrs.getNamedItem("is_GP");
				Node downloadLink = attrs.getNamedItem("download_link");
				if (downloadLink != null) {
					mDownloadLink = downloadLink.getNodeValue();
				}
				Node checkWifi = attrs.getNamedItem("check_wifi");
				if (checkWifi != null && checkWifi.getNodeValue().equals("true")) {
					mCheckWiFi = true;
				}
				Node debugLevel = attrs.getNamedItem("debug");
				if (debugLevel != null && debugLevel.getNodeValue().equals("2")) {
					isDebugMode = true;
				}
				break;
			}
		}
    }
    	
	/**
	 * Runs the subscription on the main thread, using the current self() activity.
	 */
	public static void subscribe(final String gameName) {
		post(new Runnable() {
			@Override
			public void run() {
				SubscriberActivity.subscribe(self(), gameName);
			}
		});
	}
	
	private void startGame() {	
		thread = null;
		
		String manufacture = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
	    
		// Both strings must match exactly for the 24-bit back buffer to be set.
		if (manufacture.equals("Amazon") && model.equals("Kindle Fire")) {
	        // Kindle Fire needs a 24-bit back buffer
	        setBackBufferColorDepth(24);
		}
		
		// The base initialisation that this class's Init skipped runs here, once resources are
		// available.
		super.Init();
		
		MarketingTools.onGameStarted();    
	}
	
	/**
	 * Does nothing until createProgressBar has made percentsView; otherwise it posts the text
	 * update to the UI thread.
	 */
	private void unpackProgress(int percents) {
		if (percentsView != null) {
			layout.post(new Runnable() {
				public void run() {
					percentsView.setText(percents + " %");
				}
			});
		}
	}
	
	/**
	 * Copies the stream in 4096-byte chunks and adds each chunk to processed, so the percentage
	 * can span several files. For example, with total 10000 and processed 4096 on entry, one
	 * 4096-byte read gives 81 %. Returns the new running total for the next call. A failure or
	 * cancel closes the output, deletes the partial file and rethrows. total must not be zero, or
	 * the long division throws.
	 */
	private long unpackFile(InputStream input,File file, long processed, long total) throws Exception {
		OutputStream out = new FileOutputStream(file, false);
		byte[] b = new byte[4096];
		try {
			while (true) {
				int read = input.read(b);
				if (read == -1)
					break;
				out.write(b, 0, read);
				processed += read;
				unpackProgress((int) ((100 * processed) / total));
				if (cancelUnpacking) {
					throw new Exception("unpacking cancelled");
				}
			}
			out.close();
			return processed;
		} catch(Exception e) {
			out.close();
			file.delete();
			throw e;
		}
	}
	
	private boolean checkGamePackCrc(long crc) {
        return checkFileValue(CRC_FILE, crc);
    }
	
	/**
	 * Overwrites the file with the decimal text of crc and no newline, which is the format
	 * checkFileValue reads back.
	 */
	private void updateGamePackCrc(long crc) throws IOException {
		FileWriter outFile = new FileWriter(new File(getExternalFilesDir().getPath(), CRC_FILE));
		PrintWriter out = new PrintWriter(outFile);
		out.print(crc);
		out.close();
    }
	
	/**
	 * Returns true only when the file exists and its first token parses as a long equal to value.
	 * For example, a file with "12345" and value 12345 gives true. A missing file, a first token
	 * that is not a number, or an IOException gives false.
	 */
	private boolean checkFileValue(String filename, long value) {
		boolean result = false;
    	File file = new File(getExternalFilesDir().getPath(), filename);
    	if (file.exists()) {
			try {
				FileInputStream fin = new FileInputStream(file);
				try {
					Scanner scanner = new Scanner(fin);
					if (scanner.hasNextLong()) {
						long read_value = scanner.nextLong();
						if (value == read_value) {
							result = true;
						}
						else {
							result = false;
						}
					}
					scanner.close();
				}
				finally {
					fin.close();
				}
			} catch (IOException e) {
				// keep the result read so far
			}
    	}
		
		return result;
    }
    
    public static void openURL(String URL) {
        // The URL string becomes the intent's data via Uri.parse, and the activity is started from
        // self(), so no instance is needed.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        self().startActivity(browserIntent);
    }
    
    public static void openMarketPage(String packageName) {
    	new GoogleMarketAppDetails(self(), packageName).execute();

    }
    
	
	public static boolean sendTweet(String message, int messageID) {
		return MarketingTools.sendTweet(message, messageID);
	}
	
	public static boolean sendTweetWithPhoto(String imagePath, String message, int messageID) { 
		return MarketingTools.sendTweet(imagePath, message, messageID);
	}
	
	public static boolean isAuthorizedInTwitter(String message, int messageID) {
		return MarketingTools.isAuthorizedInTwitter(message);  
	}
	

	// implemented natively, called from the Twitter and Facebook callbacks
	public static native void onTweet(int messageID);
	public static native void onFacebookShared(int messageID);
	
	
	private String getPublicKey() {
    	return Utils.getStringResource(this, "public_key");
    }
	
	/**
	 * Starts an activity by action name alone, passing the EAN as an extra.
	 */
	public static void openShop(String EAN) { 
		Intent i = new Intent();                
		i.setAction("com.bn.sdk.shop.details");               
		i.putExtra("product_details_ean", EAN);  
		self().startActivity(i);
	}
	
	public void onBackPressed() {
	  	// MarketingTools gets the back press first; the default handling runs only when it returns
	  	// false.
	  	if(!MarketingTools.onBackPressed()) {
	  		super.onBackPressed();
	  	}
	}

	@Override
	public Activity getActivity() {
		return self();
	}
	
	/**
	 * Forwards sent tweets to native onTweet; getTwitterCallback builds its own instance rather
	 * than returning this field.
	 */
	TwitterWrapperCallback twitterCallback = new TwitterWrapperCallback() {
		@Override
		public Context getContext() {
			return self();
		}
		@Override
		public void onTweetSend(int messageID) {
			onTweet(messageID);
		}
		@Override
		public void onAuthenticate() {
	
		}
		
	};
	
	FacebookCallback facebookCallback = new FacebookCallback() {
		@Override
		public void onLoginSuccessful(GraphUser user) {
			
		}
		@Override
		public void onLoginFail() {
			
		}
		@Override
		public void onMessageShared(int messageID) {
			onFacebookShared(messageID);
		}
	};
	
	@Override
	public PostCallback getCallback() {
		// The self() instance serves as the PostCallback that marketing code posts through.
		return self();
	}

	@Override
	public TwitterWrapperCallback getTwitterCallback() {
		// Each call builds a new callback: sent tweets go to native onTweet, and authentication
		// does nothing.
		return new TwitterWrapperCallback() {
			@Override
			public Context getContext() {
				return self();
			}
			@Override
			public void onTweetSend(int messageID) {
				onTweet(messageID);
			}
			@Override
			public void onAuthenticate() {
		
			}
		};
	}

	@Override
	public FacebookCallback getFacebookCallback() {
		// Each call builds a new callback: only shared messages reach native code, and login
		// results are ignored.
		return new FacebookCallback() {
			@Override
			public void onLoginSuccessful(GraphUser user) {
				
			}
			@Override
			public void onLoginFail() {
				
			}
			@Override
			public void onMessageShared(int messageID) {
				onFacebookShared(messageID);
			}
		};
	}
}
