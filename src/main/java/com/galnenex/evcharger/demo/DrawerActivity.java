/*
 * Drives a USB serial adapter from a drawer-based screen: it finds the first supported device,
 * asks for USB permission when needed, opens it at the current baud and starts a background loop
 * that reads one byte at a time into the on-screen log. The log text then steers what happens
 * next. Undecodable output makes AddLog close and reopen the port at the other of 600 and 9600
 * baud. The serialcmd, ocpplogcmd and powercmd flags walk a command exchange keyed on the last log
 * line. Commands go out as space-separated hex strings, and the log can be saved to a file and
 * mailed.
 */
package com.galnenex.evcharger.demo;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sin.android.sinlibs.activities.BaseActivity;
import com.sin.android.sinlibs.base.Callable;
import com.sin.android.sinlibs.utils.InjectUtils;
import com.galnenex.evcharger.R;
import com.galnenex.evcharger.usb.pl2303hxa.PL2303Driver;
import com.galnenex.evcharger.usb.pl2303hxa.PL2303Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @brief This is the main activity for interfacing with the PL2303HXA host-only controller.
 */
public class DrawerActivity extends BaseActivity {
	/**
	 * The drawer, its list and the toggle are built in onCreate; onPostCreate,
	 * onPrepareOptionsMenu and onOptionsItemSelected use them afterwards.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private ImageView logo_vestel, logo_vesta;
	private TextView tv_vesta,tv_hint;

	/**
	 * fragmentHome is one instance, reused each time menu position 0 is picked, and AddLog and
	 * refreshButton call into it directly. The other fragment fields get a new instance each time
	 * their entry is picked.
	 */
	FragmentHome fragmentHome = new FragmentHome();
	FragmentPowerConfig fragmentPowerConfig;
	FragmentMobileInterfaceDeneme fragmentMobileInterface;
	FragmentGSMWIFI fragmentGSMWIFI;
	FragmentHealthCheck fragmentHealthCheck;

	boolean isRunning = false;
	private EditText et_send = null;
	/**
	 * tv_log and et_send start null; initControls runs injectViews before it uses tv_log. tv_log
	 * is both the display and a state source, since get_log_lastline and the marker check in
	 * AddLog read its text back.
	 */
	public TextView tv_log = null;

	/**
	 * These flags select which reply the receive loop waits for. It checks serialcmd first, then
	 * ocpplogcmd, then powercmd, and each flag is cleared once a matching last line is seen.
	 */
	public boolean powercmd = false;
	public boolean ocpplogcmd = false;
	/**
	 * Set from the GETPOWER reply in the receive loop: ***0 makes it true, and ***3, ***7, ***11
	 * or ***22 make it false. It is copied into the power config fragment when that entry is
	 * opened.
	 */
	boolean isPowerZero = false;

	/**
	 * refreshButton switches these between open-port values (open hidden, close shown, sending
	 * allowed) and closed-port values.
	 */
	int chkOpen;
	int chkClose;
	boolean chkSend;

	/**
	 * The open driver, or null when no port is open. Its identity is the receive loop's run
	 * condition, and its monitor is the lock shared by reads and close.
	 */
	public PL2303Driver curDriver = null;

	/**
	 * Set by writeToFile to the new log file and read by sendEmail, which refuses to send while it
	 * is still null.
	 */
	public File attachmentPath;

	/**
	 * Copied into fragments as they are shown. AddLog sets it false when switching to 9600 baud
	 * and true when switching back to 600.
	 */
	public boolean buttonsEnabled;

	private static final String TEXT_CHARSET = "UTF-8";
	private static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * Once this marker appears in the log, AddLog stops baud switching. As a last line, it moves
	 * the ocpplogcmd step on to GETPOWER.
	 */
	private static String textOcppLogOn = "OCPP LOGs ON";

	private static final int TIME_DELAY_PRESS = 3000;
	private long starttime;
	private long now;
	private String baudrate = "600";
	/**
	 * The speed every open call here uses. It is 600 at start, flipped between 600 and 9600 by
	 * AddLog, or set directly through setBaud.
	 */
	private int baud = 600;
	/**
	 * While true, garbled log text triggers a baud switch. AddLog clears it once the log contains
	 * the marker line.
	 */
	public boolean mustChangeBaudrate = true;

	/**
	 * Maps the current baud to a label: 600 and 9600 each have their own, and any other value
	 * gives an empty string.
	 */
	public String getEVCVersion() {
		if (baud == 600) {
			return "EVC02";
		} else if (baud == 9600) {
			return "EVC04";
		} else {
			return "";
		}
	}

	/**
	 * Broadcast receiver for getting user permission for Usb Driver
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@SuppressLint("DefaultLocale")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The action string must match the Intent wrapped in the PendingIntent in
			// openPL2303Device, or the permission reply never reaches this receiver.
			if ("com.sin.android.USB_PERMISSION".equals(action))
			{
				synchronized (this)
				{
					// If granted, the port opens at the current baud, which also starts the
					// receive thread. If denied, curDriver is dropped, so send and sendSth report
					// that no port is open.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						AddLog(context.getString(R.string.permission_granted));
							
						open(baud);
					}
					else
					{
						curDriver = null;
						AddLog(context.getString(R.string.permission_denied));
					}
				}
			}
		}
	};

	private BroadcastReceiver mLangReceiver = null;
	private String mTitle = "";

	final Context context = this;

	boolean serialcmd = false;
	private SharedPreferences sharedPreferences = null;

	/**
	 * Registers one receiver that finishes the activity when the system locale changes. The null
	 * check keeps repeated calls from registering a second one, and onDestroy unregisters it.
	 */
	protected BroadcastReceiver setupLangReceiver() {
		if (mLangReceiver == null) {
			mLangReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				}
			};
			registerReceiver(mLangReceiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));
		}

		return mLangReceiver;
	}
	
	
	/**
	 * First call to onCreate(Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLangReceiver();
		sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);

		getDevice();

		getemail();
		
		setContentView(R.layout.draweractivity_main);
		
		// initControls must come after setContentView, because it injects views from the inflated
		// layout and uses tv_log at once.
		initControls();
		
		// Receives the permission reply requested in openPL2303Device; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("com.sin.android.USB_PERMISSION");
		filter.addAction("com.sin.android.USB_PERMISSION");
		registerReceiver(mUsbReceiver, filter);
		
		getFragmentManager().beginTransaction();
		getActionBar().getTitle();

		mTitle = "EVC Configurator";
		getActionBar().setTitle(mTitle);
		
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.drawer_list);
	
		// The toggle swaps the action bar title: the fixed app title while the drawer is open, and
		// mTitle, the last picked entry, once it closes. Both callbacks invalidate the menu so
		// onPrepareOptionsMenu can hide the action items.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
		
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}
	
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle("EVC Configurator");
				invalidateOptionsMenu();
			}
		};

		logo_vestel = findViewById(R.id.imgViewLogoVestel);
		logo_vestel.setImageResource(R.drawable.vestel_logo);

		logo_vesta = findViewById(R.id.imgViewLogoVesta);
		logo_vesta.setImageResource(R.drawable.vesta_logo);
		
		tv_vesta = findViewById(R.id.tv_credit);
		tv_hint = findViewById(R.id.tv_hint);

		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		final ScrollView scrollView = findViewById(R.id.scrollview);

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Entries come from the menu string array, and their order must match the position checks
		// in the click listener below.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),
				R.layout.drawer_list_item,
				getResources().getStringArray(R.array.menu));
		mDrawerList.setAdapter(adapter);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 5 each show the scroll view, hide the logos, credit and hint, and
				// commit a replacement of the content frame. Positions 1 to 4 get a fresh fragment
				// that takes buttonsEnabled at creation, while position 0 reuses fragmentHome and
				// updates it in place. Any higher position only changes mTitle and closes the
				// drawer.
				String[] menu = getResources().getStringArray(R.array.menu);
				mTitle = menu[position];
				FragmentTransaction transaction = getFragmentManager().beginTransaction();

				if (position == 0) {
					transaction.replace(R.id.content_frame, fragmentHome);
					fragmentHome.setButtonEnabled(buttonsEnabled);
					scrollView.setVisibility(View.VISIBLE);
					logo_vestel.setVisibility(View.GONE);
					logo_vesta.setVisibility(View.GONE);
					tv_vesta.setVisibility(View.GONE);
					tv_hint.setVisibility(View.GONE);
					transaction.commit();
				} else if (position == 1){

					fragmentPowerConfig = new FragmentPowerConfig();

					fragmentPowerConfig.enabledState = buttonsEnabled;

					// The power config fragment gets the last GETPOWER result parsed by the
					// receive loop, or false if none has been parsed yet.
					if (isPowerZero == true) {
						fragmentPowerConfig.isPowerZero = true;
					} else {
						fragmentPowerConfig.isPowerZero = false;
					}
					
					transaction.replace(R.id.content_frame, fragmentPowerConfig);
					scrollView.setVisibility(View.VISIBLE);
					logo_vestel.setVisibility(View.GONE);
					logo_vesta.setVisibility(View.GONE);
					tv_vesta.setVisibility(View.GONE);
					tv_hint.setVisibility(View.GONE);
					transaction.commit();
				} else if (position == 2){

					fragmentMobileInterface = new FragmentMobileInterfaceDeneme();

					fragmentMobileInterface.enabledState = buttonsEnabled;
					
					transaction.replace(R.id.content_frame, fragmentMobileInterface);
					scrollView.setVisibility(View.VISIBLE);
					logo_vestel.setVisibility(View.GONE);
					logo_vesta.setVisibility(View.GONE);
					tv_vesta.setVisibility(View.GONE);
					tv_hint.setVisibility(View.GONE);
					transaction.commit();
				} else if (position == 3){

					fragmentGSMWIFI = new FragmentGSMWIFI();

					fragmentGSMWIFI.enabledState = buttonsEnabled;
					
					transaction.replace(R.id.content_frame, fragmentGSMWIFI);
					scrollView.setVisibility(View.VISIBLE);
					logo_vestel.setVisibility(View.GONE);
					logo_vesta.setVisibility(View.GONE);
					tv_vesta.setVisibility(View.GONE);
					tv_hint.setVisibility(View.GONE);
					transaction.commit();
				} else if (position == 4){

					fragmentHealthCheck = new FragmentHealthCheck();

					fragmentHealthCheck.enabledState = buttonsEnabled;
					
					transaction.replace(R.id.content_frame, fragmentHealthCheck);
					scrollView.setVisibility(View.VISIBLE);
					logo_vestel.setVisibility(View.GONE);
					logo_vesta.setVisibility(View.GONE);
					tv_vesta.setVisibility(View.GONE);
					tv_hint.setVisibility(View.GONE);
					transaction.commit();
				} else if (position == 5){

					transaction.replace(R.id.content_frame, new FragmentRFIDConfig());
					scrollView.setVisibility(View.VISIBLE);
					logo_vestel.setVisibility(View.GONE);
					logo_vesta.setVisibility(View.GONE);
					tv_vesta.setVisibility(View.GONE);
					tv_hint.setVisibility(View.GONE);
					transaction.commit();
				}

				// Closing the drawer runs onDrawerClosed, which shows the mTitle just set above.
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});
	}

	/**
	 * @brief Callback method to initialize the interactive GUI controls.
	 */ 
	private void initControls() {
		// Fills the view fields from the layout ids. tv_log is used a few lines later, so it must
		// resolve here.
		InjectUtils.injectViews(this, R.id.class);
		
		// Start in the closed-port state. refreshButton below keeps it, since curDriver is still
		// null at this point.
		chkOpen = View.VISIBLE;
		chkClose = View.GONE;
		
		chkSend = false;

		// Returning false leaves the long click unconsumed, so the view's default long-press
		// handling still runs.
		tv_log.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		
		refreshButton();
	}

	/**
	 * @brief Appends a formatted string to the log view. Garbled text
	 * (replacement characters) triggers a switch between 600 and 9600 baud.
	 */
	public void AddLog(String format, Object...args) {
		// Formats with String.format, so device text must be passed as an argument rather than as
		// the format. The receive loop does this with "%s", which keeps a '%' in the data from
		// being read as a specifier.
		final String text = String.format(format, args);

		if (tv_log.getText().toString().contains(textOcppLogOn)) {
			mustChangeBaudrate = false;
		}

		// Clean text is appended and scrolled through safeCall, because AddLog is also called from
		// the receive thread. Text with a replacement character is never shown; it is taken as a
		// sign that the port runs at the wrong speed.
		if (!text.contains("\uFFFD") && !text.contains("\uFFFD\uFFFD")) {
			safeCall(new Callable() {
				@Override
				public void call(Object... args) {
					tv_log.append(args[0].toString());
					
					((ScrollView) tv_log.getParent()).post(new Runnable() {
						@Override
						public void run() {
							((ScrollView) tv_log.getParent())
									.fullScroll(View.FOCUS_DOWN);
						}
					});
				}
			}, text);
			return;
		}

		// Switches to the other speed: 600 becomes 9600 with buttons disabled, and 9600 becomes
		// 600 with buttons enabled. close nulls curDriver, which ends the running receive loop.
		// preOpen then builds a new driver at the new baud, and that starts a new loop. Any other
		// rate leaves the port as it is.
		if (mustChangeBaudrate) {
			if (curDriver.getBaudRate() == 600) {
				try {
					AddLog(context.getString(R.string.baudratesetting));
					baud = 9600;

					buttonsEnabled = false;
					fragmentHome.setButtonEnabled(buttonsEnabled);

					close();
					preOpen();
				} catch (Exception e) {
					e.toString();
				}

			} else if (curDriver.getBaudRate() == 9600) {
				try {
					AddLog(context.getString(R.string.baudratesetting));
					baud = 600;

					buttonsEnabled = true;
					fragmentHome.setButtonEnabled(buttonsEnabled);

					close();
					preOpen();
				} catch (Exception e) {
					e.toString();
				}
			}
		}
	}

	/**
	 * Takes effect at the next open; a port that is already open keeps its speed.
	 */
	public void setBaud(int value) {
		baud = value;
	}

	/**
	 * When several devices are attached, the first in the list is used and the rest are only
	 * logged by device id. With none attached, only a prompt is logged and curDriver is left as it
	 * was.
	 */
	public void preOpen(){
		List<UsbDevice> list = PL2303Driver.getAllSupportedDevices(this);
		UsbDevice pl2303Device;

		if (list.size() == 0){
			AddLog(context.getString(R.string.addlog_connect));
		} else {
			AddLog(context.getString(R.string.addlog_connected));
			for (UsbDevice compatibleDevice : list)
			{
				AddLog(" " + compatibleDevice.getDeviceId());
			}

			pl2303Device = list.get(0);

			PL2303Driver demoPL2303 = new PL2303Driver(DrawerActivity.this, pl2303Device);
			openPL2303Device(demoPL2303);
		}
	}

	/**
	 * curDriver is set before permission is known, so on a denial the USB receiver clears it
	 * again. If permission is already held, the port opens at once. Otherwise the system asks the
	 * user, and the broadcast action carries the answer to mUsbReceiver.
	 */
	private void openPL2303Device(PL2303Driver demoPL2303) {
		// check user permission
		if (demoPL2303 != null){
			curDriver = demoPL2303;

			if (curDriver.checkPermission()) {
				open(baud);
			} else {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, 0, new Intent("com.sin.android.USB_PERMISSION"), 0);
		
				curDriver.getUsbManager().requestPermission(
						curDriver.getUsbDevice(), pendingIntent);
			}
		}
	}
	
	/**
	 * @brief Translates an data buffer to a string
	 *
	 * @param buf the data buffer
	 * @return the UTF-8 string converted from data buffer
	 */
	private String getReceive(ArrayList<Byte> buf) {
		// Decodes the bytes as UTF-8, a charset every Java platform must support, so the catch is
		// not expected to run. Invalid sequences become the replacement character that AddLog
		// treats as a wrong baud. Example: byte 0x41 gives "A", while a lone 0xFF gives U+FFFD.
		StringBuilder res = new StringBuilder();
		int size = buf.size();
		byte[] bs = new byte[size];

		for (int i = 0; i < size; i++) {
			bs[i] = buf.get(i);
		}
		
		try{
			res.append(new String(bs, TEXT_CHARSET));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return res.toString();
	}
	
	/**
	 * @brief Reading port
	 * 
	 * Starts the receive thread in order to read response from serial port.
	 */
	private void startReceiveThread() {
		// The driver is captured once so the loop can tell when close or a baud switch has
		// replaced curDriver.
		final PL2303Driver driver = curDriver;
		asynCall(new Callable() {
			
			@Override
			public void call(Object... args) {
				AddLog(context.getString(R.string.addlog_readready));
				
				ArrayList<Byte> rev = new ArrayList<Byte>();
				long nowTime = System.currentTimeMillis();

				// The loop runs until curDriver stops being the driver it was started for: close
				// nulls it, and a baud switch replaces it and starts another loop. The local copy
				// keeps the lock and the read on one driver even if the field changes mid-pass.
				while (DrawerActivity.this.curDriver == driver) {
					PL2303Driver curDriver = DrawerActivity.this.curDriver;
					byte ch;

					try {
						// close takes the same lock, so it cannot close the driver in the middle
						// of this read.
						synchronized (curDriver) {
							ch = curDriver.read();
						}

						// Only a successful read adds a byte; otherwise the thread pauses so an
						// idle port does not keep it busy.
						if (curDriver.isReadSuccess())
							rev.add(ch);
						else {
							try {
								// Sleep for 50ms before reading new value.
								Thread.sleep(50);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
								AddLog(e1.toString());
							}
						}

						// rev is cleared after every successful read, so it holds one byte here,
						// and each byte is decoded and logged on its own. A byte above 0x7F
						// therefore always decodes to the replacement character.
						if (rev.size() > 0) {
							AddLog("%s", getReceive(rev));
							// The reply steps fire only when the byte just read trims to nothing,
							// such as a line break, because the trimmed line separator is empty.
							// The decision then rests on the last log line. Example: a log ending
							// "SERIAL:\n" gives the last line "SERIAL:", which sends the serial
							// command and clears serialcmd.
							if (serialcmd) {
								if (getReceive(rev).trim().equals(System.getProperty("line.separator").trim())) {
									nowTime = System.currentTimeMillis();

									String lastline = get_log_lastline();
									String enter = "SERIAL:" + System.getProperty("line.separator");
									String zero = "SERIAL:0" + System.getProperty("line.separator");
									String enterser = "Enter serial number" + System.getProperty("line.separator");

									if (lastline.trim().equals(enter.trim()) || lastline.trim().equals(zero.trim()) || lastline.trim().equals(enterser.trim())) {
										set_et_send(toHex("SERIAL;" + "1234567890" + ";") + "0D");
										serialcmd = false;
									} else if (lastline.trim().contains("SERIAL:".trim()) && lastline.trim().length() < 13) {
										set_et_send(toHex("SERIAL;" + "1234567890" + ";") + "0D");
										serialcmd = false;
									}
								}
							} else if (ocpplogcmd) {
								if (getReceive(rev).trim().equals(System.getProperty("line.separator").trim())) {
									nowTime = System.currentTimeMillis();

									String lastline = get_log_lastline();

									String enter = textOcppLogOn + System.getProperty("line.separator");
									String End_resp = "***NOK" + System.getProperty("line.separator");

									// The marker line or a ***NOK reply hands over to the power
									// step. powercmd is set before GETPOWER goes out so its reply
									// gets parsed, and ocpplogcmd is cleared so this branch stops
									// matching.
									if (lastline.trim().equals(enter.trim())) {
										AddLog(System.getProperty("line.separator"));
										powercmd = true;

										set_et_send(toHex("GETPOWER;") + "0D");
										ocpplogcmd = false;
									} else if (lastline.trim().equals(End_resp.trim())) {
										powercmd = true;
										set_et_send(toHex("GETPOWER;") + "0D");
										ocpplogcmd = false;
									}

								}
							} else if (powercmd) {
								if (getReceive(rev).trim().equals(System.getProperty("line.separator").trim())) {
									nowTime = System.currentTimeMillis();

									String lastline = get_log_lastline();

									String power0 = "***0" + System.getProperty("line.separator");
									String power3 = "***3" + System.getProperty("line.separator");
									String power7 = "***7" + System.getProperty("line.separator");
									String power11 = "***11" + System.getProperty("line.separator");
									String power22 = "***22" + System.getProperty("line.separator");

									// Only the listed replies end the power step. Any other last
									// line leaves powercmd set, so the next line break is checked
									// again.
									if (lastline.trim().equals(power0.trim())) {
										isPowerZero = true;
										powercmd = false;
									} else if (lastline.trim().equals(power3.trim())) {
										isPowerZero = false;
										powercmd = false;
									} else if (lastline.trim().equals(power7.trim())) {
										isPowerZero = false;
										powercmd = false;
									} else if (lastline.trim().equals(power11.trim())) {
										isPowerZero = false;
										powercmd = false;
									} else if (lastline.trim().equals(power22.trim())) {
										isPowerZero = false;
										powercmd = false;
									}
								}
							}

							// Clearing rev after logging keeps the same byte from being logged
							// twice.
							rev.clear();
							nowTime = System.currentTimeMillis();
						}

						if (rev.size() == 0) {
							nowTime = System.currentTimeMillis();
						}
					} catch (Exception ex) {
						// Exceptions in a pass are swallowed, and the loop then checks again
						// whether its driver is still current.
						ex.toString();
					}
				}
				
				// Reached once curDriver no longer refers to the driver this loop started with.
				AddLog(context.getString(R.string.addlog_stopreceive));

			}

		});
	}
	
	/**
	 * @brief Open PL2303HXD devices' port 
	 */
	private void open(int baudValue) {
		// An already open port is closed first. A failure there is only printed, and opening still
		// goes ahead.
		if (curDriver == null)
			return;
		
		try {
			if (curDriver.isOpened()) {
				curDriver.cleanRead();
				curDriver.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AddLog(context.getString(R.string.addlog_openingport), curDriver.getDeviceID());
		
		try {
			// getDevice rereads the device preference before each open, but the speed set here
			// comes from baudValue, not from that preference.
			getDevice();
			curDriver.setBaudRate(baudValue);
			curDriver.open();

			AddLog(context.getString(R.string.addlog_portopened));

			// On PL2303Exception only the failure and its message are logged; no receive thread is
			// started and refreshButton is not called.
			startReceiveThread();
			refreshButton();
		} catch (PL2303Exception e) {
			AddLog(context.getString(R.string.addlog_portopenfailed));
			AddLog(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * @brief Close the PL2303HXD device
	 */
	public void close() {
		// The caller must have a driver set; onDestroy checks for one, and AddLog has just read
		// its rate. Taking the driver's lock waits out a read in progress, and nulling the field
		// afterwards ends the receive loop.
		AddLog(context.getString(R.string.addlog_closingport));


		synchronized (curDriver) {
			curDriver.cleanRead();
			curDriver.close();
		}
		
		curDriver = null;
		
		AddLog(context.getString(R.string.addlog_portclosed));
		refreshButton();
	}

	/**
	 * Puts a hex command into the send field and sends it, so the field shows the last automatic
	 * command too.
	 */
	public void set_et_send(final String data) {
		// The receive thread sends commands too, so the field is set and read on the UI thread.
		safeCall(new Callable() {
			@Override
			public void call(Object... args) {
				et_send.setText(data);
				send();
			}
		});
	}

	public String get_log_lastline() {
		// split drops trailing empty strings, so a log ending in a line break returns the line
		// before it: "a\nOCPP LOGs ON\n" gives "OCPP LOGs ON". An empty log gives an empty string.
		String textnew = tv_log.getText().toString();
		String[] splitText = textnew.split("\n");
		int max = splitText.length - 1;
		String lastline_Resp = splitText[max];

		return lastline_Resp;
	}

	/**
	 * @brief Send data to PL2303HXD device
	 */
	public void send() {
		if (curDriver == null) {
			AddLog(context.getString(R.string.addlog_openportfirst));
			return;
		}
		
		// The field holds hex byte values separated by single spaces. Every token must parse as
		// hex and be at most 255, or nothing is written. Example: "4f 4b 0D" writes three bytes,
		// while "4f  4b" has an empty token that fails to parse, so nothing is sent.
		String strsend = et_send.getText().toString().trim();
		
		if (strsend.length() > 0) {
			String[] datas = strsend.split(" ");
			List<Byte> sendbuf = new ArrayList<Byte>();
			boolean allValidData = true;
			
			for (String data : datas) {
				try {
					int i = Integer.parseInt(data, 16);
					
					if (i <= 255) {
						sendbuf.add((byte) i);
					} else {
						allValidData = false;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					allValidData = false;
				}

			}
			
			if (allValidData && sendbuf.size() > 0) {
				for (Byte s : sendbuf) {
					curDriver.write(s);
				}
			}

		} else {
			AddLog("No input to send!");
		}
		
	}
	
	/**
	 * Checks the permission.
	 */
	@SuppressLint({ "NewApi", "SdCardPath" })
	public void checkStoragePermissions() {
		// Writing the log needs external storage access. Without it, the request is made and
		// onRequestPermissionsResult writes and mails the log once the user answers. With it, both
		// happen now, and any exception is dropped.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // Permission is not granted
		        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_REQUEST_CODE);
		    } else {
		    	// Permission has already been granted
		    	try {
		    		writeToFile(tv_log.getText().toString(), this);
		    		sendEmail();
		    	} catch (Exception e) {
		    		e.toString();
		    	}
		    }
	}
	
	/** 
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // Only the first result is checked, matching the single permission requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getBaseContext(), context.getString(R.string.toastPermissionGranted), Toast.LENGTH_SHORT).show();
                    writeToFile(tv_log.getText().toString(), this);
                    sendEmail();
                } else {
					Toast.makeText(getBaseContext(), context.getString(R.string.toastPermissionDenied), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
	/** 
     * Writes the log text line by line as UTF-16 into a timestamped file on the device
     * 
     * @param logfile log text that will be written to file
     * @param context context used for the log messages
     */
	public void writeToFile(String logfile, Context context) {
		try {
			// The file name comes from the current time, so each call writes a new file. mkdirs
			// creates the folder and any missing parents on first use.
			String timestamp = DateFormat.format("MM-dd-yyyyy-hh-mmssaa", System.currentTimeMillis()).toString();

			File localCacheDirectory = new File("/storage/emulated/0/Vesta/", "EV_Charger_Test");

			if (!localCacheDirectory.exists()){
				localCacheDirectory.mkdirs();
			}

			attachmentPath = new File("/storage/emulated/0/Vesta/EV_Charger_Test/", timestamp + "_log.txt");
			FileOutputStream myFile = new FileOutputStream(attachmentPath);

			// Java's UTF-16 encoder writes a byte order mark first. Each line is followed by \r\n,
			// so "a\nb" is written as "a\r\nb\r\n".
			OutputStreamWriter fout = new OutputStreamWriter(myFile, "UTF-16");

			try {
				String[] array = logfile.split("\n");

				for (int i = 0; i < array.length; i++) {
					fout.append(array[i]);
					fout.append("\r\n");
				}
			} finally{
				fout.close();
				AddLog(context.getString(R.string.addlog_writefile) + timestamp + "_log.txt");
			}
		} catch (IOException e) {
			AddLog(context.getString(R.string.addlog_writefilefail) + e.toString());
		}
	}
	
	/**
	 * @brief Refresh the OPEN, CLOSE and WRITE button's enabled state
	 */
	private void refreshButton() {
		// The port counts as open only when curDriver is set. An open port at any speed other than
		// 9600 also starts the OCPP step: ocpplogcmd is armed and OCPPDISPLAY;ON; is sent, and the
		// receive loop turns its reply into a GETPOWER request.
		final boolean isOpened = (curDriver != null);
		
		if (isOpened) {
			chkOpen = View.GONE;
			chkClose = View.VISIBLE;
			chkSend = true;

			fragmentHome.refreshBt();

			if (baud != 9600) {
				ocpplogcmd = true;

				set_et_send(toHex("OCPPDISPLAY;ON;") + "0D");


			}
		} else if (curDriver == null) {
			chkOpen = View.VISIBLE;
			chkClose = View.GONE;
			chkSend = false;
		}
	}

	@Override
	protected void onDestroy() {
		// The port is closed before the receivers go away. Both were registered in onCreate, so
		// each unregister call has a receiver to remove.
		if (curDriver != null) {
			close();
		}
		super.onDestroy();
		unregisterReceiver(mUsbReceiver);
		unregisterReceiver(mLangReceiver);
	}
	
	@Override
	protected void onPause() {
		// The send field is saved under et_send in the private config preferences on every pause;
		// commit writes synchronously.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("et_send", et_send.getText().toString());
		editor.commit();
		super.onPause();

	}

	/**
	 * Static, so the time of the last press outlives the activity instance.
	 */
	private static long back_pressed;
	private static final int TIME_DELAY_BACKPRESS = 2000;

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms exits. Example: a press at 10000 ms shows the toast and
		// stores 10000. A press at 11500 exits, since 12000 > 11500, while one at 12500 shows the
		// toast again.
		if (back_pressed + TIME_DELAY_BACKPRESS > System.currentTimeMillis()){
			super.onBackPressed();
		} else {
			Toast.makeText(getBaseContext(), context.getString(R.string.addlog_backpress), Toast.LENGTH_SHORT).show();
		}
		back_pressed = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the mail address on each resume, so a change made in settings applies to the
		// next send.
		getemail();
	}

	@Override 
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		switch (item.getItemId()) {
			case R.id.action_settings:
				Intent intent = new Intent();

				// Both screens are started by class name strings, so a renamed class is not caught
				// at compile time.
				intent.setClassName(this, "com.galnenex.evcharger.demo.SettingsActivity");

				startActivity(intent);

				return true;

			case R.id.action_help:
				Intent helpIntent = new Intent();

				helpIntent.setClassName(this, "com.galnenex.evcharger.demo.HelpActivity");

				startActivity(helpIntent);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	// Hide the action items while the drawer is open
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
		menu.findItem(R.id.action_help).setVisible(!drawerOpen);

		return super.onPrepareOptionsMenu(menu);
	}

	// Inflate the menu; this adds items to the action bar if it is present.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	public SharedPreferences emailpref;
	/**
	 * Static, so the values are shared by every instance of this activity.
	 */
	public static String email;
	public static String device;

	private void getemail() {
		emailpref = PreferenceManager.getDefaultSharedPreferences(this);
		email = emailpref.getString("key_emailaddress", "");
	}

	public SharedPreferences devicepref;

	private void getDevice() {
		devicepref = PreferenceManager.getDefaultSharedPreferences(this);
		// Any value other than 600 or 9600, including the empty default, leaves baudrate
		// unchanged. The port speed comes from baud, not from this string.
		device = devicepref.getString("key_device", "");

		if (device.equals("600")) {
			baudrate = "600";
		} else if (device.equals("9600")) {
			baudrate = "9600";
		}
	}
	
	protected void sendEmail() {
		// writeToFile must have run first to set attachmentPath. The recipient is the address read
		// by getemail, which may be empty.
		if (attachmentPath != null){
			AddLog(context.getString(R.string.addlog_sendingemail));
			String[] TO = {email};
			String[] CC = {""};
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("message/rfc822");

			emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
			emailIntent.putExtra(Intent.EXTRA_CC, CC);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EVC Configurator Test Log");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Log file attached. \n"
					+ "Filename: " 	+ attachmentPath.toString()
					+ "\n --- \n Sent via Northwind EVC Configurator Application");

			// The authority is the package name plus .provider. FileProvider throws
			// IllegalArgumentException unless a provider with that authority covers the file's
			// folder. The read grant lets the chosen mail app open the content URI.
			Uri fileUri = FileProvider.getUriForFile(
					context,
					context.getApplicationContext()
							.getPackageName() + ".provider", attachmentPath);

			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

			try {
				startActivity(Intent.createChooser(emailIntent, context.getString(R.string.addlog_emailchooserdialog)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(DrawerActivity.this, context.getString(R.string.addlog_emailnoclient), Toast.LENGTH_SHORT).show();
			}
		} else {
			AddLog(context.getString(R.string.addlog_attachmenterror));
		}
	}

	/**
	 * Forwards to setNewLocale, which forwards to updateResources; all three take a language code.
	 */
	public static void setLocale(Context mContext, String _Language) {
		setNewLocale(mContext, _Language);
	}

	public static void setNewLocale(Context mContext, String _Language) {
		updateResources(mContext, _Language);
	}

	private static void updateResources(Context mContext, String _Language) {
		// Sets the process default locale and the configuration of the given context's resources.
		// The configuration is copied first, then applied through updateConfiguration.
		Locale _locale = new Locale(_Language);
		Locale.setDefault(_locale);

		Resources _Resources = mContext.getResources();
		Configuration _Configuration = new Configuration(_Resources.getConfiguration());
		_Configuration.locale = _locale;

		_Resources.updateConfiguration(_Configuration, _Resources.getDisplayMetrics());
	}

	/**
	 * Each char becomes its code as lowercase hex of at least two digits plus a space, so "GO;"
	 * gives "47 4f 3b ". Callers append 0D after that trailing space to form a valid list for
	 * send. A char above 0xFF gives more than two digits, and send rejects it.
	 */
	public String toHex(String text) {
		StringBuffer buf = new StringBuffer();
		char[] ch = text.toCharArray();

		for (int i = 0; i < text.length(); i++) {
			buf.append(String.format("%02x", (int) ch[i]) + " ");
		}

		return buf.toString();
	}

	/**
	 * Uses the same parsing and all-or-nothing rule as send, but the hex string comes from the
	 * caller and the send field is left alone.
	 */
	public void sendSth(String cmd) {
		if (curDriver == null) {
			AddLog(context.getString(R.string.addlog_openportfirst));
			return;
		}

		String strsend = cmd.trim();

		if (strsend.length() > 0) {
			String[] datas = strsend.split(" ");
			List<Byte> sendbuf = new ArrayList<Byte>();

			boolean allValidData = true;

			for (String data : datas) {
				try {
					int i = Integer.parseInt(data, 16);

					if (i <= 255) {
						sendbuf.add((byte) i);
					} else {
						allValidData = false;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					allValidData = false;
				}
			}

			if (allValidData && sendbuf.size() > 0) {
				for (Byte s : sendbuf) {
					curDriver.write(s);
				}
			}

		} else {
			AddLog("No input to send!");
		}
	}

	/**
	 * Returns everything before the last line break: "a\nb" gives "a", and "a\nb\n" gives "a\nb".
	 * Null input gives an empty string.
	 */
	public String removeLastLine(String text) {
		String res = ""; // "" for an empty String
		if (text == null) {
			return res;
		}

		int i = text.lastIndexOf("\n");
		// a single line leaves nothing behind
		if (i < 0) {
			return res;
		}
		res = text.substring(0, i);
		return res;
	}

}
