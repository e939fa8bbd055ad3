/*
 * Signs a user in by phone number with Firebase Auth, then copies that user's Firestore profile
 * into local preferences and Room tables before closing. Start verification asks PhoneAuthProvider
 * to send an SMS. The shared callbacks object stores the verification ID and resend token, and
 * either auto-retrieval or a typed code yields a credential for signInWithPhoneAuthCredential.
 * Every state change goes through the updateUI overloads, which toggle views and, on sign-in
 * success, launch parallel Firestore reads. Four of those read branches each bump counter once
 * when they settle, and its setter finishes the activity at total_counts; a user with no profile
 * document goes to SetupActivity instead.
 */
package qjh.liveauctionx

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.hbb20.CountryCodePicker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import qjh.liveauctionx.AppPreview.AppPreviewActivity
import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Block.Blocks
import qjh.liveauctionx.Conversation.Conversation
import qjh.liveauctionx.Conversation.ConversationDao
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import qjh.liveauctionx.Enums.EnumsConversation
import qjh.liveauctionx.Enums.EnumsDevice
import qjh.liveauctionx.Settings.SetupActivity
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * A single onClick handles the start, verify, resend and sign-out buttons by switching on the view
 * id.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Set true once verifyPhoneNumber has been requested and false only by onVerificationCompleted
     * or onVerificationFailed, so it stays true after a code is sent; it survives recreation
     * through the saved bundle and lets onStart restart verification.
     */
    private var verificationInProgress = false
    /**
     * Filled by onCodeSent and read when the verify button is pressed to build the credential.
     */
    private var storedVerificationId: String? = ""
    /**
     * Assigned only in onCodeSent, so it must be set before the resend button reads it; reading a
     * lateinit property earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var resendToken: PhoneAuthProvider.ForceResendingToken
    /**
     * Built once in onCreate and passed to both the start and the resend requests, so both report
     * to the same handlers.
     */
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    private lateinit var auth: FirebaseAuth
    /**
     * Firestore handle used for the profile, blocked-user, conversation and follow-count reads
     * after sign-in.
     */
    val db = FirebaseFirestore.getInstance()
    /**
     * Set in onCreate and written from coroutines when conversations are copied down.
     */
    private lateinit var conversationDao: ConversationDao
    /**
     * Number of load branches that must each report once: blocked users, conversations, following
     * totals and follower totals.
     */
    val total_counts = 4
    /**
     * Each assignment logs the value and finishes the activity when it equals total_counts. For
     * example, once the block, CONVO and NUMFING branches have settled the value is 3, and
     * whichever of success or failure NUMFWER reports makes it 4 and closes the screen.
     */
    var counter = 0
        set(value) {
            field = value
            Log.d(TAG, "counter value "+field.toString())
            // An equality test, so finish runs on the exact increment that reaches 4, whichever
            // branch settles last.
            if (field==total_counts){
                finish()
            }
        }

    /**
     * Prepares layout, preferences, the conversation DAO and click listeners, drops any existing
     * session, builds the phone-auth callbacks, and may open the app preview on top.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Runs before any PreferencesUtility property is touched, including firstRun at the end of
        // this method.
        PreferencesUtility.init(this)

        if (savedInstanceState != null) {
            // Android calls onRestoreInstanceState only after onStart, so restoring here makes
            // verificationInProgress ready for the check in onStart.
            onRestoreInstanceState(savedInstanceState)
        }

        // initialize convo dao
        val conversationDB = ConversationRoomDatabase.getDatabase(applicationContext)
        conversationDao = conversationDB.conversationDao()

        findViewById<Button>(R.id.buttonStartVerification).setOnClickListener(this)
        findViewById<Button>(R.id.buttonVerifyPhone).setOnClickListener(this)
        findViewById<Button>(R.id.buttonResend).setOnClickListener(this)
        findViewById<Button>(R.id.signOutButton).setOnClickListener(this)

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()
        // Clears any existing session on every creation, so the first onStart sees a null user and
        // shows the initial phone-entry state.
        auth.signOut()
        // Initialize phone auth callbacks
        // [START phone_auth_callbacks]
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Clears the in-progress flag, shows the received code or the instant-validation text,
            // then signs in without the user pressing verify.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d(TAG, "onVerificationCompleted:$credential")
                verificationInProgress = false
                // This overload passes a null user, so the tail of updateUI also shows the phone
                // fields and the signed-out status until sign-in completes.
                updateUI(STATE_VERIFY_SUCCESS, credential)
                // [START_EXCLUDE silent]
                // Update the UI and attempt sign in with the phone credential
                signInWithPhoneAuthCredential(credential)
                // [END_EXCLUDE]
            }

            // An invalid number cancels the countdown and marks the phone field; a quota error
            // shows a snackbar; every failure ends in STATE_VERIFY_FAILED, which resets the
            // buttons.
            override fun onVerificationFailed(e: FirebaseException) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e)
                verificationInProgress = false
                if (e is FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    // [START_EXCLUDE]
                    timer.cancel()
                    // The error text appears on the phone field because the failure concerns the
                    // number, not the code.
                    findViewById<EditText>(R.id.fieldPhoneNumber).error = "Invalid phone number."
                    // [END_EXCLUDE]
                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    // [START_EXCLUDE]
                    // Show a message and update the UI
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                        Snackbar.LENGTH_SHORT).show()
                    // [END_EXCLUDE]
                }
                // Show a message and update the UI
                updateUI(STATE_VERIFY_FAILED)
            }

            // Keeps the verification ID for the verify button and the token for the resend button,
            // then switches to the code-entry state.
            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:$verificationId")

                // Save verification ID and resending token so we can use them later
                storedVerificationId = verificationId
                // The first point where resendToken becomes readable.
                resendToken = token

                // Update UI
                updateUI(STATE_CODE_SENT)
            }
        }
        // [END phone_auth_callbacks]
        // show the app preview if the first-run flag is not set
        if (!PreferencesUtility.firstRun){
            // Launched on top of this activity, which stays beneath it, whenever firstRun reads
            // false.
            startActivity(Intent(this, AppPreviewActivity::class.java))
        }
    }

    /**
     * A 60-second countdown matching the 60-second timeout given to verifyPhoneNumber, updated
     * each second. Created with the activity, but it touches views only on ticks, which follow a
     * button press after setContentView.
     */
    val timer = object: CountDownTimer(60000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates: 42,300 ms left shows 42.
            val sec = (millisUntilFinished / 1000).toInt()
            findViewById<TextView>(R.id.detail).text = sec.toString()
        }

        override fun onFinish() {
            // Replaces the countdown once 60 seconds pass without the timer being cancelled.
            findViewById<TextView>(R.id.detail).text = "Resent to try again."
        }
    }

    /**
     * Shows the screen for the current auth state, then re-requests the SMS if a verification was
     * in progress when the activity was recreated.
     */
    public override fun onStart() {
        super.onStart()
        // Check if user is signed in (non-null) and update UI accordingly.
        val currentUser = auth.currentUser
        // Because onCreate signs out, this is null on the first start; on a later start after
        // sign-in, it reruns the sign-in-success branch.
        updateUI(currentUser)

        // [START_EXCLUDE]
        if (verificationInProgress && validatePhoneNumber()) {
            // The number is the picker's code with a plus followed by the raw field text, for
            // example "+1" and "2025550100" giving "+12025550100".
            startPhoneNumberVerification(findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus + findViewById<EditText>(R.id.fieldPhoneNumber).text.toString())
        }
        // [END_EXCLUDE]
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the in-progress flag is saved; the verification ID and resend token are not written
        // to the bundle.
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verificationInProgress)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        verificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
    }

    /**
     * Asks for an SMS with a 60-second timeout; the outcome arrives through callbacks bound to
     * this activity.
     */
    private fun startPhoneNumberVerification(phoneNumber: String) {
        // [START start_phone_auth]
        Log.d(TAG, "Sign in with $phoneNumber")
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,      // Phone number to verify
            60L,              // Timeout duration
            TimeUnit.SECONDS, // Unit of timeout
            this,             // Activity (for callback binding)
            callbacks)        // OnVerificationStateChangedCallbacks
        // [END start_phone_auth]

        verificationInProgress = true
    }

    /**
     * Builds a credential from the stored ID and the typed code; the code is checked only when
     * signInWithPhoneAuthCredential contacts the server.
     */
    private fun verifyPhoneNumberWithCode(verificationId: String?, code: String) {
        // [START verify_with_code]
        val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
        // [END verify_with_code]
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * Same request as startPhoneNumberVerification but with the saved token, which forces a new
     * SMS; it leaves verificationInProgress unchanged.
     */
    private fun resendVerificationCode(
        phoneNumber: String,
        token: PhoneAuthProvider.ForceResendingToken
    ) {
        // [START resend_verification]
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,      // Phone number to verify
            60L,              // Timeout duration
            TimeUnit.SECONDS, // Unit of timeout
            this,             // Activity (for callback binding)
            callbacks,        // OnVerificationStateChangedCallbacks
            token)            // ForceResendingToken from callbacks
        // [END resend_verification]
    }

    /**
     * The listener is registered with this activity, so the Tasks API detaches it when the
     * activity stops. Success moves to the sign-in-success state with the returned user; failure
     * marks the code field when the code was rejected.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInWithCredential:success")

                    val user = task.result?.user
                    // Passes the user from the task instead of relying on the default
                    // auth.currentUser.
                    updateUI(STATE_SIGNIN_SUCCESS, user)

                } else {
                    // Sign in failed, display a message and update the UI
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                        findViewById<EditText>(R.id.fieldVerificationCode).error = "Invalid code."
                    }
                    // Update UI
                    updateUI(STATE_SIGNIN_FAILED)
                }
            }
    }

    /**
     * Clears the session and returns the screen to phone entry.
     */
    private fun signOut() {
        auth.signOut()
        updateUI(STATE_INITIALIZED)
    }

    /**
     * Maps the auth state on start: a present user reruns the sign-in-success branch, a null one
     * shows initial phone entry.
     */
    private fun updateUI(user: FirebaseUser?) {
        if (user!=null){
            updateUI(STATE_SIGNIN_SUCCESS, user)
        }else{
            updateUI(STATE_INITIALIZED)
        }
    }

    /**
     * Forwards the credential with an explicit null user, so the default auth.currentUser is not
     * used and the signed-out layout is applied.
     */
    private fun updateUI(
        uiState: Int,
        cred: PhoneAuthCredential
    ) {
        updateUI(uiState, null, cred)
    }

    /**
     * First a branch chosen by uiState toggles views or starts loading, then the user check at the
     * end sets the signed-in or signed-out layout. The default for user is read from auth at each
     * call.
     */
    private fun updateUI(
        uiState: Int,
        user: FirebaseUser? = auth.currentUser,
        cred: PhoneAuthCredential? = null
    ) {
        when (uiState) {
            // Only the phone field and the start button are usable here.
            STATE_INITIALIZED -> {
                // Initialized state, show only the phone number field and start button
                enableViews(
                    findViewById<Button>(R.id.buttonStartVerification),
                    findViewById<EditText>(R.id.fieldPhoneNumber)
                )
                disableViews(
                    findViewById<Button>(R.id.buttonVerifyPhone),
                    findViewById<Button>(R.id.buttonResend),
                    findViewById<EditText>(R.id.fieldVerificationCode)
                )
                // Clears the countdown or status text left from an earlier attempt.
                findViewById<TextView>(R.id.detail).text = null
            }
            // The phone field stays enabled so the resend button can use an edited number.
            STATE_CODE_SENT -> {
                // Code sent state, show the verification field
                enableViews(
                    findViewById<Button>(R.id.buttonVerifyPhone),
                    findViewById<Button>(R.id.buttonResend),
                    findViewById<EditText>(R.id.fieldPhoneNumber),
                    findViewById<EditText>(R.id.fieldVerificationCode))
                disableViews(findViewById<Button>(R.id.buttonStartVerification))
                // Moves the cursor to the code field so the user can type the SMS code at once.
                findViewById<EditText>(R.id.fieldVerificationCode).requestFocus()
            }
            STATE_VERIFY_FAILED -> {
                // Stops the countdown so its ticks no longer overwrite the failure message set
                // below.
                timer.cancel()
                // Verification has failed, show all options
                enableViews(
                     findViewById<Button>(R.id.buttonStartVerification),
                     findViewById<EditText>(R.id.fieldPhoneNumber))
                disableViews(
                    findViewById<Button>(R.id.buttonVerifyPhone),
                     findViewById<Button>(R.id.buttonResend),
                    findViewById<EditText>(R.id.fieldVerificationCode))
                findViewById<TextView>(R.id.detail).setText(R.string.status_verification_failed)
            }
            // All inputs are disabled while the sign-in started by onVerificationCompleted runs.
            STATE_VERIFY_SUCCESS -> {
                // Verification has succeeded, proceed to firebase sign in
                disableViews(
                    findViewById<Button>(R.id.buttonStartVerification),
                    findViewById<Button>(R.id.buttonVerifyPhone),
                    findViewById<Button>(R.id.buttonResend),
                    findViewById<EditText>(R.id.fieldPhoneNumber),
                    findViewById<EditText>(R.id.fieldVerificationCode)
                    )

                // Set the verification text based on the credential
                if (cred != null) {
                    // smsCode is null when the number was verified instantly without an SMS, so a
                    // fixed string is shown instead.
                    if (cred.smsCode != null) {
                        findViewById<EditText>(R.id.fieldVerificationCode).setText(cred.smsCode)
                    } else {
                        findViewById<EditText>(R.id.fieldVerificationCode).setText(R.string.instant_validation)
                    }
                }
            }
            // Changes only the timer and text, leaving the buttons as they were so the user can
            // retype the code.
            STATE_SIGNIN_FAILED -> {
                timer.cancel()
                findViewById<TextView>(R.id.detail).setText(R.string.status_sign_in_failed)
            }
            // Starts the profile load. The result code is set first, so whatever path later
            // finishes this activity, the caller receives MainActivity.LOGIN_RESULT.
            STATE_SIGNIN_SUCCESS -> {
                timer.cancel()
                findViewById<TextView>(R.id.status).setText(R.string.signed_in)
                findViewById<TextView>(R.id.detail).text = "Please wait..."
                // load this user's profile document
                val aid = user!!.uid
                Log.d(TAG, "Login in with uid: $aid")
                setResult(MainActivity.LOGIN_RESULT)
                findViewById<TextView>(R.id.status).text = "Do not close your application"
                // The profile document keyed by the signed-in uid; whether it has data decides
                // between loading and setup.
                val docRef = db.collection("USERS").document(aid)
                docRef.get()
                    .addOnSuccessListener { snapshot ->

                        //check if token needs to be updated
                        FirebaseInstanceId.getInstance().instanceId
                            .addOnCompleteListener(OnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    // Without a token, only uid and dev are written.
                                    Log.w(TAG, "getInstanceId failed", task.exception)
                                    //update other info
                                    FirebaseFirestore.getInstance().collection("USERS").document(
                                        FirebaseAuth.getInstance().currentUser!!.uid
                                    ).set(
                                        mapOf(
                                            "uid" to auth.currentUser!!.uid,
                                            "dev" to EnumsDevice.ANDROID.type
                                        ), SetOptions.merge())
                                    // Leaves only this listener; the loads started from the
                                    // profile snapshot continue.
                                    return@OnCompleteListener
                                }

                                // Get new Instance ID token
                                val token = task.result?.token
                                //update other info
                                FirebaseFirestore.getInstance().collection("USERS").document(
                                    FirebaseAuth.getInstance().currentUser!!.uid
                                ).set(
                                    mapOf(
                                        "dt" to token,
                                        "uid" to auth.currentUser!!.uid,
                                        "dev" to EnumsDevice.ANDROID.type
                                    ), SetOptions.merge())

                                //update preferences
                                PreferencesUtility.has_device_token = true

                                // When the token is null, uid and dev are written once more
                                // without the dt key.
                                if (token == null){

                                    FirebaseFirestore.getInstance().collection("USERS").document(
                                        FirebaseAuth.getInstance().currentUser!!.uid
                                    ).set(
                                        mapOf(
                                            "uid" to auth.currentUser!!.uid,
                                            "dev" to EnumsDevice.ANDROID.type
                                        ), SetOptions.merge())
                                }
                            }).addOnFailureListener {
                                //update other info
                                FirebaseFirestore.getInstance().collection("USERS").document(
                                    FirebaseAuth.getInstance().currentUser!!.uid
                                ).set(
                                    mapOf(
                                        "uid" to auth.currentUser!!.uid,
                                        "dev" to EnumsDevice.ANDROID.type
                                    ), SetOptions.merge())
                            }
                        // A document with data is an existing user to load; a missing or empty one
                        // is a new user to set up.
                        if (snapshot != null && snapshot.data != null) {
                            Log.d(TAG, "DocumentSnapshot data: ${snapshot.data}")
                            //save basic info offile
                            snapshot.getString("name")?.let {
                                PreferencesUtility.profile_name = it
                            }
                            snapshot.getString("pbio")?.let{
                                PreferencesUtility.profile_bio = it
                            }
                            snapshot.getString("um")?.let { PreferencesUtility.username = it }
                            snapshot.getString("u")?.let { PreferencesUtility.image_url = it }
                            snapshot.getString("csai")?.let {PreferencesUtility.stripe_connect_id = it}
                            // role is read with get and toString, so a non-string value is stored
                            // in its text form.
                            snapshot.get("role")?.let { PreferencesUtility.firebaseRole = it.toString() }
                            // Null when b is missing or not a list; the element type is not
                            // checked by the cast.
                            val blist = snapshot.get("b") as? List<String>
                            // Counts settled block lookups, success or failure. For a list of 3,
                            // the third settle makes it 3, equal to the size, and counter rises
                            // once.
                            var bCounter=0
                            if (blist!=null){
                                if (blist.size != 0){
                                    // initialize block dao
                                    val blockDB = BlockRoomDatabase.getDatabase(applicationContext)
                                    val blocksDao = blockDB.blockDao()
                                    // One read per blocked uid; the results may arrive in any
                                    // order.
                                    for (u in blist){
                                        val userRef = db.collection("USERS").document(u)
                                        userRef.get()
                                            .addOnSuccessListener {
                                                if (it.exists()) {
                                                    // Fallbacks chain: um defaults to "error", and name
                                                    // defaults to um, so a document with um "ann" and no
                                                    // name stores name "ann".
                                                    val um = it.getString("um")?:"error"
                                                    val name = it.getString("name")?:um
                                                    val profile_pic = it.getString("u")
                                                    // The local block row keeps the blocked uid, the
                                                    // resolved name, the current time in milliseconds,
                                                    // the username and an optional picture.
                                                    val block = Blocks(u, name, System.currentTimeMillis(), um, profile_pic)
                                                    blocksDao.insert(block)
                                                }
                                                //increment counter
                                                bCounter+=1
                                                if (bCounter == blist.size)
                                                    counter+=1
                                            }.addOnFailureListener {
                                                //increment counter
                                                bCounter+=1
                                                if (bCounter == blist.size)
                                                    counter+=1
                                            }
                                    }
                                }else {
                                    // An empty list counts as settled at once, so the activity
                                    // still waits for only the other three branches.
                                    counter+=1
                                }
                            }else {
                                // A missing or non-list b counts as settled at once, the same as
                                // an empty list.
                                counter+=1
                            }
                            // Copies every document in this user's CONVO subcollection into the
                            // local conversation table.
                            db.collection("USERS").document(aid).collection("CONVO").get()
                                .addOnSuccessListener {
                                    findViewById<TextView>(R.id.detail).text = "Loading conversations..."
                                    it.forEach { convo->
                                        val uid = convo.getString("uid")?:
                                            "1yptieRn2YZ4rfhFYTd6zLO76vn1"
                                        val name = convo.getString("name")?:"opps error"
                                        val username = convo.getString("um")?:"opps error"
                                        val u = convo.getString("u")
                                        // ty is stored as a Long in Firestore and narrowed to Int;
                                        // a missing value falls back to the NORMAL conversation
                                        // type.
                                        val type = convo.getLong("ty")?.toInt()?:
                                        EnumsConversation.NORMAL.type
                                        val time = convo.getTimestamp("t")?:
                                        Timestamp.now()
                                        // Converts the Firestore timestamp to epoch milliseconds:
                                        // seconds 12 with nanoseconds 345,678,901 gives 12,000 +
                                        // 345 = 12,345.
                                        val milliseconds: Long = time.seconds*1000+ (time.nanoseconds / 1000000)
                                        // The third argument is passed as null, log as false and
                                        // notification as 0 for every copied row.
                                        val conversation = Conversation(uid, type, null, u, name, milliseconds, log = false,
                                            notification = 0, username=username)
                                        // Inserts run in coroutines that this listener does not
                                        // wait for; counter rises once the loop has launched them
                                        // all.
                                        GlobalScope.launch {
                                            conversationDao.insert(conversation)
                                        }
                                    }
                                    //increment counter
                                    counter+=1
                                }.addOnFailureListener {
                                    //increment counter
                                    counter+=1
                                }
                            // check number of followers and following
                            db.collection("USERS").document(aid).collection("NUMFING")
                                .get()
                                .addOnSuccessListener { snapshot ->
                                    findViewById<TextView>(R.id.detail).text = "Loading followings..."
                                    // Sums num across all NUMFING documents, with a missing num
                                    // counting as 0: values 3 and 5 give 8.
                                    var following = 0
                                    for (doc in snapshot) {
                                        following += doc.getLong("num")?.toInt()?:0
                                    }
                                    PreferencesUtility.following = following
                                    //increase counter
                                    counter+=1
                                }.addOnFailureListener {
                                    counter+=1
                                }
                            db.collection("USERS").document(aid).collection("NUMFWER")
                                .get()
                                .addOnSuccessListener { snapshot ->
                                    findViewById<TextView>(R.id.detail).text = "Loading followers..."
                                    // Sums num across NUMFWER documents the same way as the
                                    // following total.
                                    var followers = 0
                                    for (doc in snapshot) {
                                        followers += doc.getLong("num")?.toInt()?:0
                                    }
                                    PreferencesUtility.followers = followers
                                    //increase counter
                                    counter+=1
                                }.addOnFailureListener {
                                    //increase counter
                                    counter+=1
                                }
                        } else {
                            // onboarding user
                            Log.d(TAG, "No such document")
                            // go to setup
                            val intent = Intent(this, SetupActivity::class.java)
                            // finish only schedules closing, so starting SetupActivity afterwards
                            // still works; counter never reaches 4 on this path.
                            finish()
                            startActivity(intent)
                        }
                    }.addOnFailureListener { e ->
                        // error occurred
                        Toast.makeText(applicationContext, "Please try again", Toast.LENGTH_LONG).show()
                        // A failed profile read ends the session so the next attempt starts from
                        // phone verification again.
                        auth.signOut()
                        Log.d(TAG, "get failed with ", e)
                        findViewById<TextView>(R.id.detail).setText(R.string.status_sign_in_failed)
                        // This listener runs after the signed-in layout below has hidden the phone
                        // fields, so it shows them again for a retry.
                        findViewById<ConstraintLayout>(R.id.phoneAuthFields).visibility = View.VISIBLE
                        enableViews(
                            findViewById<EditText>(R.id.fieldPhoneNumber),
                            findViewById<EditText>(R.id.fieldVerificationCode))
                    }
            }
        }

        // Runs synchronously after every state branch and depends only on user; the Firestore
        // listeners above finish later.
        if (user == null) {
            // Signed out
            findViewById<ConstraintLayout>(R.id.phoneAuthFields).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.signedInButtons).visibility = View.GONE

            findViewById<TextView>(R.id.status).setText(R.string.signed_out)
        } else {
            // Signed in
            findViewById<ConstraintLayout>(R.id.phoneAuthFields).visibility = View.GONE
            findViewById<LinearLayout>(R.id.signedInButtons).visibility = View.VISIBLE

            enableViews(
                findViewById<EditText>(R.id.fieldPhoneNumber),
                findViewById<EditText>(R.id.fieldVerificationCode))
            // Clears both inputs so their contents are not left on screen after sign-in.
            findViewById<EditText>(R.id.fieldPhoneNumber).setText(null)
            findViewById<EditText>(R.id.fieldVerificationCode).setText(null)
        }
    }

    /**
     * Tests the country code and field text joined together, not the field alone, so it returns
     * false only when both are empty.
     */
    private fun validatePhoneNumber(): Boolean {
        val ccp = findViewById<CountryCodePicker>(R.id.ccp)
        val code = ccp.selectedCountryCodeWithPlus
        val phoneNumber = code + findViewById<EditText>(R.id.fieldPhoneNumber).text.toString()
        if (TextUtils.isEmpty(phoneNumber)) {
            findViewById<EditText>(R.id.fieldPhoneNumber).error = "Invalid phone number."
            return false
        }

        return true
    }

    /**
     * Enables every view passed, in order; disableViews below is its counterpart.
     */
    private fun enableViews(vararg views: View) {
        for (v in views) {
            v.isEnabled = true
        }
    }

    /**
     * Makes every view passed unusable until a later state enables it again.
     */
    private fun disableViews(vararg views: View) {
        for (v in views) {
            v.isEnabled = false
        }
    }

    /**
     * Cancelling stops further ticks that would call findViewById on a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    /**
     * Dispatches by view id; the start and resend branches build the number the same way
     * validatePhoneNumber does.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonStartVerification -> {
                // Stops before any request when the combined number is empty.
                if (!validatePhoneNumber()) {
                    return
                }

                val ccp = findViewById<CountryCodePicker>(R.id.ccp)
                val code = ccp.selectedCountryCodeWithPlus
                val s = code + findViewById<EditText>(R.id.fieldPhoneNumber).text.toString()
                startPhoneNumberVerification(s)

                // start timer
                timer.cancel()
                // Cancelling first restarts the countdown from 60 seconds if a previous run was
                // still ticking.
                timer.start()
            }
            R.id.buttonVerifyPhone -> {
                val code = findViewById<EditText>(R.id.fieldVerificationCode).text.toString()
                // An empty code is rejected locally without contacting the server.
                if (TextUtils.isEmpty(code)) {
                    findViewById<EditText>(R.id.fieldVerificationCode).error = "Cannot be empty."
                    return
                }

                // Uses the ID saved by onCodeSent for the most recent request.
                verifyPhoneNumberWithCode(storedVerificationId, code)
            }
            R.id.buttonResend -> {
                if (!validatePhoneNumber()) {
                    return
                }

                val ccp = findViewById<CountryCodePicker>(R.id.ccp)
                val code = ccp.selectedCountryCodeWithPlus
                val s = code + findViewById<EditText>(R.id.fieldPhoneNumber).text.toString()
                // Needs the token from onCodeSent, so resend works only after a code has been
                // sent.
                resendVerificationCode(s, resendToken)

                // start timer
                timer.cancel()
                // The countdown restarts from 60 seconds for each resend, matching the new
                // request's timeout.
                timer.start()
            }
            R.id.signOutButton -> {
                // Returns the screen to phone entry without leaving the activity.
                signOut()
            }
        }
    }

    /**
     * Back is consumed without calling super, so this screen is not closed by the back button; it
     * closes through the counter setter, the setup path or an explicit finish.
     */
    override fun onBackPressed() {
        // do nothing
    }

    /**
     * State codes handled by updateUI, plus the bundle key for the in-progress flag.
     */
    companion object {

        /**
         * Tag for every log line written by this activity.
         */
        private const val TAG = "PhoneAuthActivity"

        /**
         * Bundle key under which onSaveInstanceState stores the in-progress flag and
         * onRestoreInstanceState reads it back.
         */
        private const val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"
        /**
         * Codes 1 to 6 are compared only inside updateUI; any other value leaves the views
         * unchanged there and applies only the final user check.
         */
        private const val STATE_INITIALIZED = 1
        private const val STATE_CODE_SENT = 2
        private const val STATE_VERIFY_FAILED = 3
        private const val STATE_VERIFY_SUCCESS = 4
        private const val STATE_SIGNIN_FAILED = 5
        private const val STATE_SIGNIN_SUCCESS = 6
    }
}
