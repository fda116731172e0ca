/*
 * Lets a logged-in user pick a route and a student, then link a scanned MIFARE Classic card to
 * that student through the server. On creation the routes load into the spinner. Choosing a route
 * fetches its students into the list, and tapping a student turns on NFC foreground dispatch. A
 * scanned tag arrives through onNewIntent into processIntent, which either sends the tag UID as
 * hex, reads a code from blocks 4 to 6, or writes the student's stored code into those blocks.
 * itemStudentClickNumber, studentClicked and positionSpinnerClicked hold the shared selection, and
 * each successful registration clears it and reloads the current route's students.
 */
package com.example.alvaro.myapplication

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Arrays

import kotlinx.android.synthetic.main.launcher.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class MifareListActivity : AppCompatActivity(), AdapterListStudentNfc.OnItemClickListener {


    /**
     * Sound ID returned by SoundPool.load in setupSoundPool, and played after each successful
     * registration or write.
     */
    private var registerSoundId = 0
    /**
     * Rebuilt on every scanMifare call and handed to enableForegroundDispatch, so tag intents come
     * back to this activity.
     */
    private var nfcPendingIntent: PendingIntent? = null
    /**
     * Index into routesLoaded, not a route ID. Position 0 is the synthetic "All" route added in
     * getRoutes.
     */
    var positionSpinnerClicked: Int = 0

    lateinit var serviceGen: ServiceGenerator
    lateinit var adapterRoute: RoutesSpinnerArrayAdapter
    lateinit var adapterStudent: AdapterListStudentNfc
    lateinit var routesLoaded: MutableList<Route>
    lateinit var studentsLoaded: List<Student>
    /**
     * Adapter position of the highlighted student, or -1 when none is selected. processIntent
     * ignores tags while this is -1.
     */
    var itemStudentClickNumber: Int = -1
    /**
     * The selected student's idstudent parsed to Int, or -1. It is sent as the student ID in every
     * registration call.
     */
    var studentClicked: Int = -1


    private var player: SoundPool? = null

    // Nfc Support
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Set false in onCreate when the device has no NFC adapter, which makes scanMifare do nothing.
     */
    private var isNfcSupported: Boolean = true
    private var isNfc: Boolean = true

    /**
     * Must run before any play call, because registerSoundId comes from this load.
     */
    fun setupSoundPool() {
        player = buildSoundPool()
        registerSoundId = player!!.load(this, R.raw.correct_sync, 1)

    }

    /**
     * On Lollipop and above the pool is built with notification usage attributes. Older versions
     * use the deprecated constructor with the notification stream. Both allow up to 8 streams at
     * once.
     */
    private fun buildSoundPool(): SoundPool {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val attributes: AudioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            return SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(attributes)
                .build()
        } else {
            @Suppress("DEPRECATION")
            return SoundPool(8, AudioManager.STREAM_NOTIFICATION, 0)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launcher)
        serviceGen = ServiceGenerator.getInstance()
        serviceGen.createService(applicationContext)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        isNfcSupported = (nfcAdapter != null)



        // This listener only fires once getRoutes has set the spinner adapter, so routesLoaded is
        // initialized by the time it reads it.
        spnRoute.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Changing the route drops any student selection, so a tag cannot be linked to a
                // student from the previous list.
                itemStudentClickNumber = -1
                positionSpinnerClicked = position
                if (!routesLoaded.isEmpty()) {
                    // For the "All" entry, the ID "-1" parses to -1, so getStudents(-1) is
                    // requested.
                    getStudents(Integer.parseInt(routesLoaded[positionSpinnerClicked].idRoute))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        // Routes are fetched only when a user is logged in. Otherwise the spinner stays empty and
        // no students ever load.
        if (Utils.userLogged != null) {
            getRoutes()

        }
        listStudent.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        listStudent.itemAnimator = DefaultItemAnimator()
        listStudent.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        studentsLoaded = ArrayList()
        // Placeholder adapter with no selection. It is not attached to the list, and getStudents
        // replaces it.
        adapterStudent = AdapterListStudentNfc(studentsLoaded, -1)

        setupSoundPool()

    }

    fun getRoutes() {
        val appCalls = serviceGen.getAppCalls()
        appCalls.get_routes(Utils.userLogged.idschool).enqueue(object : Callback<ResponseDto<Route>> {
            override fun onResponse(call: Call<ResponseDto<Route>>, response: Response<ResponseDto<Route>>) {
                // A non-2xx response is routed into onFailure wrapped in HttpException, so both
                // cases show the same server-error toast.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                routesLoaded = response.body()!!.data
                // Inserting at index 0 shifts every server route by one spinner position. For
                // example, the server's first route ends up at position 1.
                routesLoaded.add(0, Route("-1", "All", "Inbound"))
                adapterRoute = RoutesSpinnerArrayAdapter(this@MifareListActivity, R.layout.route_spinner_item, routesLoaded)
                spnRoute.adapter = adapterRoute

            }

            override fun onFailure(call: Call<ResponseDto<Route>>, t: Throwable) {
                Toast.makeText(this@MifareListActivity, R.string.error_server, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Replaces the list adapter with a fresh one that has no highlighted row. A failed call leaves
     * the current list unchanged and shows nothing.
     */
    fun getStudents(idRoute: Int) {
        val appCalls = serviceGen.getAppCalls()
        appCalls.get_student_routes(idRoute).enqueue(object : Callback<ResponseDto<Student>> {
            override fun onResponse(call: Call<ResponseDto<Student>>, response: Response<ResponseDto<Student>>) {
                if (response.isSuccessful) {
                    studentsLoaded = response.body()!!.data
                    adapterStudent = AdapterListStudentNfc(studentsLoaded, -1)
                    adapterStudent.setOnItemClickListener(this@MifareListActivity)
                    listStudent.adapter = adapterStudent
                }

            }

            override fun onFailure(call: Call<ResponseDto<Student>>, t: Throwable) {
            }
        })
    }

    /**
     * Running counter for setNFCCodes, incremented once per student.
     */
    private var count = 1194

    @Throws(InterruptedException::class)
    private fun setNFCCodes() {
        // Builds each code as "DC" plus the counter, zero-padded to at least three digits. For
        // example, 7 gives "DC007", 42 gives "DC042" and 1194 gives "DC1194". Thread.sleep blocks
        // the calling thread for one second per student.
        for (student in studentsLoaded) {
            Thread.sleep(1000)
            val temp = if (count < 10) {
                "DC00"
            } else if (count < 100) {
                "DC0"
            } else {
                "DC"
            }
            serviceGen.getAppCalls().register_student_nfc(temp + count.toString(), Integer.parseInt(student.idstudent)).enqueue(object : Callback<okhttp3.ResponseBody> {
                override fun onResponse(call: Call<okhttp3.ResponseBody>, response: Response<okhttp3.ResponseBody>) {
                    if (response.isSuccessful) {
                    }
                }

                override fun onFailure(call: Call<okhttp3.ResponseBody>, t: Throwable) {

                }
            })
            count++
        }

    }

    /**
     * Tapping the highlighted row again clears the selection. Tapping any other row selects it and
     * turns on scanning. The adapter is rebuilt either way so the highlight matches
     * itemStudentClickNumber.
     */
    override fun onItemClick(view: View, student: Student, position: Int) {

        if (itemStudentClickNumber == position) {
            itemStudentClickNumber = -1
            studentClicked = -1
            adapterStudent = AdapterListStudentNfc(studentsLoaded, -1)
            lblMessage.setText(R.string.select_route_and_student)
        } else {
            itemStudentClickNumber = position
            adapterStudent = AdapterListStudentNfc(studentsLoaded, itemStudentClickNumber)
            studentClicked = student.idstudent.toInt()
            lblMessage.setText(R.string.ready_to_scan)
            // Runs only on selection, so foreground dispatch is active only after a student has
            // been chosen.
            scanMifare()
        }
        adapterStudent.setOnItemClickListener(this)
        listStudent.adapter = adapterStudent
    }


    fun scanMifare() {
        if (isNfc && isNfcSupported) {
            // SINGLE_TOP makes a dispatched tag reach onNewIntent on this instance instead of
            // starting a new activity.
            val nfcIntent = Intent(this, javaClass)
            nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            nfcPendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, 0)
            val tech = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
            try {
                tech.addDataType("*/*")
            } catch (e: IntentFilter.MalformedMimeTypeException) {

                throw RuntimeException("fail", e)
            }

            // Restricts dispatch to ACTION_TECH_DISCOVERED intents for tags that report
            // MifareClassic.
            nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, arrayOf(tech), arrayOf(arrayOf(MifareClassic::class.java.getName())))
            // Also checks the intent that launched the activity, in case it already carries a tag.
            processIntent(this.intent)
        }
    }

    /**
     * Does nothing unless a student is selected and the intent is a tech-discovered tag. The
     * "write" flag is read from the activity's own intent, not from checkIntent.
     */
    private fun processIntent(checkIntent: Intent) {
        if (isNfc && itemStudentClickNumber != -1 && NfcAdapter.ACTION_TECH_DISCOVERED == checkIntent.action) {
            val tag = checkIntent.getParcelableExtra<Parcelable>(NfcAdapter.EXTRA_TAG) as Tag
            // For schools listed in Utils.idSchools and when not in write mode, the card's UID is
            // the code, sent as uppercase hex.
            if (Utils.idSchools.contains(Utils.userLogged.idschool) && !intent.getBooleanExtra("write", false)) {
                serviceGen.getAppCalls().register_student_nfc(bytesToHexString(tag.id), studentClicked).enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            itemStudentClickNumber = -1
                            studentClicked = -1
                            getStudents(Integer.parseInt(routesLoaded[positionSpinnerClicked].idRoute))
                            lblMessage.setText(R.string.select_route_and_student)
                            player?.play(registerSoundId, 1f, 1f, 1, 0, 1f)
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Toast.makeText(this@MifareListActivity, R.string.error_server, Toast.LENGTH_SHORT).show()
                        lblMessage.setText(R.string.select_route_and_student)

                    }
                })


            } else {
                // Every other case uses sector 1, which holds blocks 4 to 7. Block 7 is the sector
                // trailer, so only blocks 4 to 6 carry data.
                Log.i("hey", Arrays.toString(tag.techList))
                val mfc = MifareClassic.get(tag)
                try {
                    mfc.connect()
                    // Each chain stops at the first key that authenticates. Both the key A and key
                    // B attempts run before the mode is checked.
                    val success = (mfc.authenticateSectorWithKeyA(1, MifareClassic.KEY_NFC_FORUM)
                            || mfc.authenticateSectorWithKeyA(1, MifareClassic.KEY_DEFAULT)
                            || mfc.authenticateSectorWithKeyA(1, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY))
                    val success2 = (mfc.authenticateSectorWithKeyB(1, MifareClassic.KEY_NFC_FORUM)
                            || mfc.authenticateSectorWithKeyB(1, MifareClassic.KEY_DEFAULT)
                            || mfc.authenticateSectorWithKeyB(1, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY))
                    if (intent.getBooleanExtra("write", false)) {
                        // Write mode accepts either key A or key B. Read mode below accepts only
                        // key A.
                        if (!success && !success2) {
                            Toast.makeText(this, "Authentication Failed", Toast.LENGTH_SHORT).show()
                        } else {
                            // The student's nfc text must fit in 48 ASCII bytes. Bytes 0 to 15 go
                            // to block 4, 16 to 31 to block 5 and the rest to block 6, and each
                            // block is zero-padded. For example, a 20-byte code fills block 4 and
                            // the first 4 bytes of block 5, and leaves block 6 all zeros.
                            val dataText = studentsLoaded[itemStudentClickNumber].nfc
                            val data = dataText.toByteArray(StandardCharsets.US_ASCII)
                            val b1 = ByteArray(16)
                            val b2 = ByteArray(16)
                            val b3 = ByteArray(16)
                            val list1 = ArrayList<Byte>()
                            val list2 = ArrayList<Byte>()
                            val list3 = ArrayList<Byte>()
                            var index = 0

                            for (c in data) {
                                if (index < 16) {
                                    list1.add(c)
                                } else if (index < 32) {
                                    list2.add(c)
                                } else {
                                    list3.add(c)
                                }
                                index++

                            }
                            System.arraycopy(list1.toByteArray(), 0, b1, 0, list1.size)
                            System.arraycopy(list2.toByteArray(), 0, b2, 0, list2.size)
                            System.arraycopy(list3.toByteArray(), 0, b3, 0, list3.size)
                            mfc.writeBlock(4, b1)
                            mfc.writeBlock(5, b2)
                            mfc.writeBlock(6, b3)
                            itemStudentClickNumber = -1
                            studentClicked = -1
                            getStudents(Integer.parseInt(routesLoaded[positionSpinnerClicked].idRoute))
                            lblMessage.setText(R.string.select_route_and_student)
                            Toast.makeText(this, "Correct writing", Toast.LENGTH_SHORT).show()
                            player?.play(registerSoundId, 1f, 1f, 1, 0, 1f)
                        }
                    } else {
                        if (success) {
                            mfc.sectorToBlock(1)
                            // Blocks 4 to 6 are the same three blocks the write branch fills.
                            val data1 = mfc.readBlock(4)
                            val data2: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                String(data1, StandardCharsets.US_ASCII)
                            } else {
                            }
                            val data12 = mfc.readBlock(5)
                            val data22: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                String(data12, StandardCharsets.US_ASCII)
                            } else {

                            }
                            val data13 = mfc.readBlock(6)
                            val data23: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                String(data13, StandardCharsets.US_ASCII)
                            } else {

                            }
                            // The code sent is the three decoded blocks joined together, including
                            // any zero padding bytes, which decode as NUL characters.
                            serviceGen.getAppCalls().register_student_nfc(data2.toString() + data22.toString() + data23.toString(), studentClicked).enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    if (response.isSuccessful) {
                                        itemStudentClickNumber = -1
                                        studentClicked = -1
                                        getStudents(Integer.parseInt(routesLoaded[positionSpinnerClicked].idRoute))
                                        lblMessage.setText(R.string.select_route_and_student)
                                        player?.play(registerSoundId, 1f, 1f, 1, 0, 1f)
                                    }
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    Toast.makeText(this@MifareListActivity, R.string.error_server, Toast.LENGTH_SHORT).show()
                                    lblMessage.setText(R.string.select_route_and_student)

                                }
                            })


                        } else {
                            Toast.makeText(this, "Authentication Failed", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // The tag connection is closed on both the success path and the IOException
                    // path.
                    mfc.close()
                } catch (e: IOException) {
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show()
                    mfc.close()
                    e.printStackTrace()
                    Log.i("hey", "Error")
                }

            }
        }
    }


    /**
     * Formats each byte as two uppercase hex digits. Negative bytes are formatted as unsigned, so
     * the bytes 0x04 and -95 give "04A1".
     */
    private fun bytesToHexString(src: ByteArray): String {
        val stringBuilder = StringBuilder()
        for (b in src) {
            stringBuilder.append(String.format("%02X", b))
        }
        return stringBuilder.toString()
    }

    /**
     * Tags caught by foreground dispatch arrive here because of SINGLE_TOP. super.onNewIntent does
     * not replace the activity's intent, which processIntent still reads for "write".
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { processIntent(it) }
    }


    override fun onDestroy() {
        // Frees the sound pool and its loaded sample.
        player?.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Dispatch is enabled only in scanMifare. After a pause, scanning stays off until a
        // student is selected again.
        nfcAdapter?.disableForegroundDispatch(this)
        super.onPause()

    }
}
