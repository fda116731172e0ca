/*
 * Runs a fingerprint enrollment screen: once a user is set, it loads that school's routes from the
 * server into a spinner, and picking a route loads that route's students into a list. Selecting a
 * student starts the sensor's auto-on notifier. When a finger is detected, the callback stops the
 * notifier and hands off to the main thread, which captures an image, builds a template and
 * uploads it for that student. onResume initialises the SecuGen library, obtains USB permission
 * and opens the device, and onPause and onDestroy close it, so a capture works only while the
 * device is open.
 */
package com.example.alvaro.myapplication;

import SecuGen.FDxSDKPro.JSGFPLib;
import SecuGen.FDxSDKPro.SGAutoOnEventNotifier;
import SecuGen.FDxSDKPro.SGDeviceInfoParam;
import SecuGen.FDxSDKPro.SGFingerInfo;
import SecuGen.FDxSDKPro.SGFingerPresentEvent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class MainActivity extends Activity implements SGFingerPresentEvent, AdapterListStudent.OnItemClickListener {

    private TextView lblMessage;
    private Spinner spnRoute;

    private RecyclerView listStudent;
    boolean[] matched = new boolean[1];
    private SoundPool player;
    private int registerSoundId;
    private Bitmap grayBitmap;
    ServiceGenerator serviceGen;

    /**
     * Adapter position of the highlighted student row, or -1 when none is highlighted; clicking
     * the same row twice sets it back to -1.
     */
    int itemStudentClickNumber=-1;

    /**
     * Routes from the server with an added "All" entry at index 0; it stays null until the first
     * successful getRoutes response.
     */
    List<Route> routesLoaded;
    List<Student> studentsLoaded;

    /**
     * Spinner position of the current route, reused after an upload to reload the same route's
     * students.
     */
    int positionSpinnerClicked;
    RoutesSpinnerArrayAdapter adapterRoute;
    AdapterListStudent adapterStudent;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";


    private PendingIntent mPermissionIntent;

    //////////////////////////// VARIABLE DEFINITIONS ////////////////////
    private byte[] mRegisterImage;
    /**
     * Sized to the device's maximum template size in onResume and reused for every capture;
     * onPause and onDestroy set it to null.
     */
    private byte[] mRegisterTemplate;
    private int[] grayBuffer;

    private JSGFPLib sgfplib;

    /**
     * Set only after OpenDevice returned 0; onPause closes the device only when this is set.
     */
    private boolean bSecuGenDeviceOpened;
    /**
     * Makes the system permission request happen once; later resumes poll for the permission
     * instead of asking again.
     */
    private boolean usbPermissionRequested;
    private boolean mLed;
    private boolean mAutoOnEnabled;
    private int[] mMaxTemplateSize;
    private int mImageWidth;
    private int mImageHeight;
    private int mImageDPI;
    private int nCaptureModeN;
    private IntentFilter filter;

    private SGAutoOnEventNotifier autoOn;

    /**
     * Receives a copy of every template captured here; this class only ever appends to it.
     */
    private ArrayList<byte[]> fingerPrintsTemplates = new ArrayList<byte[]>();
    /**
     * Server id of the selected student, parsed from getIdstudent and sent with the upload.
     */
    int studentClicked=-1;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }
            }
        }
    };

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        lblMessage = findViewById(com.elitechlab.biometricsta.R.id.lblMessage);
        spnRoute = findViewById(com.elitechlab.biometricsta.R.id.spnRoute);
        listStudent = findViewById(com.elitechlab.biometricsta.R.id.listStudent);
        ///// CREATE SERVER SERVICE
        serviceGen = ServiceGenerator.getInstance();
        // createService must run before getRoutes below, which goes through getAppCalls().
        serviceGen.createService(getApplicationContext());

        // Create grayBuffer for 300x400
        grayBuffer = new int[300* 400];

        for ( int ii =0 ; ii < grayBuffer.length; ++ii ) {
            grayBuffer[ii] = Color.GRAY;
        }

        grayBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        grayBitmap.setPixels(grayBuffer,0, 300,0,0,300,400);

        // Gray bitmap for 150x200
        int buffer[] = new int[150* 200];

        for ( int ii =0 ; ii < buffer.length; ++ii ) {
            buffer[ii] = Color.GRAY;
        }

        Bitmap matchBitmap = Bitmap.createBitmap(150, 200, Bitmap.Config.ARGB_8888);
        matchBitmap.setPixels(buffer,0, 150,0,0,150,200);

        mMaxTemplateSize = new int[1];
        //USB Permissions
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        // The filter matches the same action as mPermissionIntent, and onResume registers
        // mUsbReceiver with it.
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        sgfplib = new JSGFPLib((UsbManager)getSystemService(Context.USB_SERVICE));

        bSecuGenDeviceOpened = false;
        usbPermissionRequested = false;
        mLed = false;
        mAutoOnEnabled = false;

        // The notifier reports finger detection to this activity's SGFingerPresentCallback; it is
        // started only when a student row is selected.
        autoOn = new SGAutoOnEventNotifier (sgfplib, this);
        nCaptureModeN = 0;

        spnRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing route clears the student selection and stops finger detection before
                // loading the new list; position 0 is the added "All" entry, so it requests
                // getStudents(-1).
                itemStudentClickNumber=-1;
                autoOn.stop();
                positionSpinnerClicked=i;
                if (!routesLoaded.isEmpty()){
                    getStudents(Integer.parseInt(routesLoaded.get(positionSpinnerClicked).getIdRoute()));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Routes are requested only when a user is already set; otherwise the spinner gets no
        // adapter.
        if (Utils.userLogged != null){
            getRoutes();
        }
        listStudent.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listStudent.setItemAnimator(new DefaultItemAnimator());
        listStudent.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Starts with an empty list and an adapter with no highlighted row; getStudents later
        // replaces both.
        studentsLoaded= new ArrayList<>();
        adapterStudent= new AdapterListStudent(studentsLoaded,-1);
        setupSoundPool();
    }

    public void setupSoundPool() {
        player = buildSoundPool();
        // load returns the sample id that play uses after a successful upload.
        registerSoundId = player.load(this, R.raw.correct_sync, 1);
    }

    /**
     * Both branches allow 8 simultaneous streams on the notification channel; API 21 and up use
     * the builder with AudioAttributes, and older versions use the constructor whose last argument
     * is the sample-rate quality.
     */
    private SoundPool buildSoundPool() {
        SoundPool newSP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            newSP = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(attributes).build();
        } else {
            newSP = new SoundPool(8, AudioManager.STREAM_NOTIFICATION, 0);
        }
        return newSP;
    }


    //////////////////////////// OnPause() ////////////////////////////
    @Override
    public void onPause() {
        // Detection is stopped before the device is closed, and the flag is cleared so later
        // lifecycle calls see the device as closed.
        if (bSecuGenDeviceOpened) {
            autoOn.stop();
            sgfplib.CloseDevice();
            bSecuGenDeviceOpened = false;
        }
        // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mUsbReceiver);

        // Clean up the memory for the images
        mRegisterImage = null;
        mRegisterTemplate = null;

        super.onPause();
    }

    @Override
    //////////////////////////// OnResume() ////////////////////////////
    public void onResume()
    {
        super.onResume();

        registerReceiver(mUsbReceiver, filter);

        // Any non-zero result shows a dialog and leaves the device closed; the OK button there
        // only dismisses the dialog.
        long error = sgfplib.Init( 255L );
        if (error != 0L){
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            // 55: attached device not supported
            if (error == 55L)
                dlgAlert.setMessage("The attached fingerprint device is not supported on Android");
            else
                dlgAlert.setMessage("Fingerprint device initialization failed. Please, connect the fingerprint sensor to USB port.");
            dlgAlert.setTitle("SecuGen Fingerprint Warning!");
            dlgAlert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //dismiss the dialog
                            return;
                        }
                    }
            );
            dlgAlert.setCancelable(false);
            dlgAlert.create().show();
        }
        else
        {
            // When no sensor is returned, this dialog's OK button finishes the activity, unlike
            // the Init failure dialog.
            UsbDevice usbDevice = sgfplib.GetUsbDevice();
            if (usbDevice == null)
            {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setMessage("SecuGen fingerprint sensor not found. Please, connect the fingerprint sensor to USB port.");
                dlgAlert.setTitle("SecuGen Fingerprint Warning!");
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //dismiss the dialog
                                finish();
                            }
                        }
                );
                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            }
            else
            {
                boolean hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                if (!hasPermission)
                {
                    // On the first resume without permission, the system is asked and nothing is
                    // opened, because hasPermission is still false below; the device opens on a
                    // later resume once permission has been granted.
                    if (!usbPermissionRequested)
                    {
                        usbPermissionRequested = true;
                        sgfplib.GetUsbManager().requestPermission(usbDevice, mPermissionIntent);
                    }
                    else
                    {
                        // On later resumes this polls every 500 ms; the loop breaks once
                        // loopCounter passes 40, which means 41 checks and about 20 seconds of
                        // waiting.
                        hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                        int loopCounter = 0;
                        while (!hasPermission)
                        {
                            if (loopCounter > 40)  // we've been waiting over 20 seconds. Give up
                                break;
                            loopCounter++;
                            hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (hasPermission)
                {
                    error = sgfplib.OpenDevice(0);

                    if (error == 0L)
                    {
                        bSecuGenDeviceOpened = true;

                        // The image size read here sets the capture buffer size in registerAction,
                        // so it must be read before any capture.
                        SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
                        sgfplib.GetDeviceInfo(deviceInfo);
                        mImageWidth = deviceInfo.imageWidth;
                        mImageHeight = deviceInfo.imageHeight;
                        mImageDPI = deviceInfo.imageDPI;

                        sgfplib.SetTemplateFormat((short) 512);
                        // GetMaxTemplateSize fills element 0 of the one-element array, and that
                        // value sizes mRegisterTemplate.
                        sgfplib.GetMaxTemplateSize(mMaxTemplateSize);
                        mRegisterTemplate = new byte[mMaxTemplateSize[0]];
                        sgfplib.WriteData( (byte) 5,  ( byte) 1 );
                    }
                }
            }
        }
    }

    //////////////////////////// OnDestroy() ////////////////////////////
    @Override
    public void onDestroy()
    {
        // Closes the device without checking bSecuGenDeviceOpened, then releases the library and
        // the sound pool created in onCreate.
        sgfplib.CloseDevice();

        // Clean up the memory for the images
        mRegisterImage = null;
        mRegisterTemplate = null;

        sgfplib.Close();
        player.release();

        super.onDestroy();
    }

    /**
     * The label change is posted to the main looper because this callback may run off the UI
     * thread. The notifier is then stopped, so one touch leads to one capture, and the message
     * hands the capture to fingerDetectedHandler.
     */
    @Override
    public void SGFingerPresentCallback (){
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                lblMessage.setText(R.string.scanning);
            }
        });
        autoOn.stop();
        fingerDetectedHandler.sendMessage(new Message());
    }
    /**
     * This is created in a field initializer on the main thread, so with the no-argument
     * constructor it handles messages on the main looper. It captures for whatever studentClicked
     * holds when the message is handled.
     */
    public Handler fingerDetectedHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            lblMessage.setText(R.string.upload_fingerprint);
            registerAction(studentClicked);
        }
    };

    /**
     * Requests the routes of the logged-in user's school, so Utils.userLogged must be non-null. On
     * success the list becomes the spinner's adapter.
     */
    public void getRoutes(){
        Call<ResponseDto<Route>> getRoutes = serviceGen.getAppCalls().get_routes(Utils.userLogged.getIdschool());
        getRoutes.enqueue(new retrofit2.Callback<ResponseDto<Route>>() {
            @Override
            public void onResponse(Call<ResponseDto<Route>> call, Response<ResponseDto<Route>>  response) {
                    // Non-2xx responses are routed through onFailure, so every failure shows the
                    // same toast.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    routesLoaded=response.body().getData();
                    routesLoaded.add(0, new Route("-1","All","Inbound"));
                    adapterRoute= new RoutesSpinnerArrayAdapter(MainActivity.this, R.layout.route_spinner_item, routesLoaded);
                    spnRoute.setAdapter(adapterRoute);

            }
            @Override
            public void onFailure(Call<ResponseDto<Route>> call, Throwable t) {
                Toast.makeText(MainActivity.this, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Each successful response replaces both the list and the adapter, with no row highlighted and
     * this activity as the click listener; a failed call leaves the current list unchanged.
     */
    public void getStudents(int id_route){
        Call<ResponseDto<Student>> getStudents = serviceGen.getAppCalls().get_student_routes(id_route);
        getStudents.enqueue(new retrofit2.Callback<ResponseDto<Student>>() {
            @Override
            public void onResponse(Call<ResponseDto<Student>> call, Response<ResponseDto<Student>>  response) {
                if (response.isSuccessful()){
                    studentsLoaded=response.body().getData();
                    // set the students from server
                    adapterStudent=new AdapterListStudent(studentsLoaded,-1);
                    adapterStudent.setOnItemClickListener(MainActivity.this);
                    listStudent.setAdapter(adapterStudent);
                }
            }
            @Override
            public void onFailure(Call<ResponseDto<Student>> call, Throwable t) {

            }
        });
    }
    /**
     * Captures the current sensor image, turns it into a template and uploads it for
     * studentSelected. It needs the device opened in onResume, because the image size and
     * mRegisterTemplate are set there.
     */
    public void registerAction(int studentSelected){
                mRegisterImage = new byte[mImageWidth*mImageHeight];
                sgfplib.GetImage(mRegisterImage);
                sgfplib.SetTemplateFormat( (short) 512);
                SGFingerInfo fpInfo = new SGFingerInfo();

                // Zeroing first means that any bytes past a shorter new template are 0 rather than
                // left over from an earlier capture.
                for ( int i = 0; i < mRegisterTemplate.length; ++i )
                    mRegisterTemplate[i] = 0;
                sgfplib.CreateTemplate(fpInfo, mRegisterImage, mRegisterTemplate);
                // The copy is sized to the image, not the template, so bytes after
                // mRegisterTemplate.length stay 0; for a 300x400 image it holds 120000 bytes.
                byte[] tempTemplate = new byte[mImageWidth*mImageHeight];
                for (int x=0; x<mRegisterTemplate.length; x++){
                    tempTemplate[x]=mRegisterTemplate[x];
                }
                fingerPrintsTemplates.add(tempTemplate);
                mRegisterImage=null;
                // Convert the template to JSON
                String arrayJson = new Gson().toJson(tempTemplate);
                String arrayToString = new Gson().toJson(arrayJson);
                Call<ResponseBody> registerFinger = serviceGen.getAppCalls().register_student_finger(arrayToString, studentSelected);
                registerFinger.enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody>  response) {
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // After a successful upload the selection is cleared and the current
                        // route's students are reloaded, which rebuilds the adapter with no
                        // highlighted row.
                        autoOn.stop();
                        itemStudentClickNumber=-1;
                        getStudents(Integer.parseInt(routesLoaded.get(positionSpinnerClicked).getIdRoute()));
                        lblMessage.setText(R.string.select_route_and_student);
                        // Plays the loaded sample once at full volume: loop 0 means no repeat and
                        // rate 1 means normal speed.
                        player.play(registerSoundId, 1, 1, 1, 0, 1);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(MainActivity.this, R.string.error_server, Toast.LENGTH_SHORT).show();
                        lblMessage.setText(R.string.select_route_and_student);
                    }
                });
    }

    /**
     * Toggles the selection. Clicking the highlighted row clears it and stops detection; clicking
     * any other row highlights it, stores its id in studentClicked and starts detection. Either
     * way a new adapter is built with the highlight index, since that index is passed to the
     * adapter's constructor.
     */
    @Override
    public void onItemClick(View view, Student student, int itemClicked) {
        if (itemStudentClickNumber==itemClicked){
            itemStudentClickNumber=-1;
            adapterStudent= new AdapterListStudent(studentsLoaded,-1);
            lblMessage.setText(R.string.select_route_and_student);
            autoOn.stop();

        }else{
            itemStudentClickNumber=itemClicked;
            adapterStudent= new AdapterListStudent(studentsLoaded,itemClicked);
            studentClicked=Integer.parseInt(student.getIdstudent());
            lblMessage.setText(R.string.ready_to_scan);
            autoOn.start();
        }
        adapterStudent.setOnItemClickListener(this);
        listStudent.setAdapter(adapterStudent);
    }
    /**
     * Not calling super keeps Back from finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled
    }
}
