/*
 * Connects a Flutter method channel named "sylavex_payment" to a NepClient payment client.
 * onMethodCall turns each Dart call's argument map into a client request. The client answers later
 * through the UICallback methods further down. Calls answered asynchronously (login,
 * terminalInformation, fetchOfflineTransactionList, startTransaction) park their Flutter Result in
 * a field, and the matching *Ended callback takes that field and replies. postUIRequest blocks the
 * thread it is called on after sending a "UIRequest" to Dart, until Dart calls postUIRequestResult
 * or a timeout passes. login must run before startTransaction, because only login sets the
 * currency that transactions use.
 */
package com.garvolor.neptingpayment.sylavex_payment

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.NonNull
import com.sylavex.allpos.controller.AllPosClient
import com.sylavex.common.client.callback.ActionType
import com.sylavex.common.client.callback.UICallback
import com.sylavex.common.client.callback.UIRequest
import com.sylavex.common.client.controller.NepClient
import com.sylavex.common.client.model.Currency
import com.sylavex.common.client.model.GlobalStatus
import com.sylavex.common.client.model.LoadBalancingAlgorithm
import com.sylavex.common.client.model.LoginRequest
import com.sylavex.common.client.model.LoginResponse
import com.sylavex.common.client.model.MessageCode
import com.sylavex.common.client.model.TerminalInformation
import com.sylavex.common.client.model.TransactionRequest
import com.sylavex.common.client.model.TransactionResponse
import com.sylavex.common.client.model.TransactionType
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException
import java.util.HashMap
import java.util.logging.Logger
import org.json.JSONArray
import org.json.JSONObject

/** SylavexPaymentPlugin */
class SylavexPaymentPlugin: FlutterPlugin, MethodCallHandler, UICallback,ActivityAware {


    /**
     * Set in onAttachedToEngine and used both ways: it receives Dart calls and sends "UIRequest"
     * messages back to Dart.
     */
    private lateinit var channel : MethodChannel

    /**
     * The engine's application context, handed to the client when it is built.
     */
    private lateinit var context: Context

    private val eventChannel = "timeHandlerEvent"


    /**
     * Built by the "login" call from the Dart arguments, then given to nepClient.login.
     */
    var loginrequest: LoginRequest? = null

    /**
     * Created and started once in onAttachedToEngine; every handled channel method calls into it.
     */
    lateinit var nepClient: NepClient
    /**
     * Null until a "login" call sets it from alphaCode, fraction and numericalCode. Each
     * TransactionRequest receives it exactly as it is, so a transaction started before login gets
     * a null currency.
     */
    var defaultCurrency: Currency? = null
    var transactionType: TransactionType? = null
    var loginResult: Result? = null
    var terminalInformationResult: Result? = null
    var fetchLocalTransactionResult: Result? = null
    lateinit var activity: Activity
    /**
     * Set by startTransaction and answered in transactionEnded with one JSON string.
     */
    var transactionResult: Result? = null
    /**
     * The last UIRequest that reached the polling path of postUIRequest; QUESTION and MENU
     * requests return before it is assigned.
     */
    var action: UIRequest? = null
    /**
     * Dart's reply as seen by the 500 ms polling loop in postUIRequest; postUIRequestResult sets
     * it and postUIRequest clears it.
     */
    var actionResult: String? = null
    // Signals that a UI request result has been posted from Flutter
    val uiResultSignal = Object()
    /**
     * Pending Result objects are kept until the matching client callback answers them. A Flutter
     * Result may be answered only once, so each one is set to null as its reply is sent.
     */
    private var transactionResponse:TransactionResponse?=null
    /**
     * The same reply as actionResult, but read under uiResultSignal's lock on the QUESTION and
     * MENU path.
     */
    var resultPostUi:String?= null
    /**
     * The handler is registered first. Then an AllPosClient is built with this object as its
     * UICallback, so all client callbacks arrive at the methods below, and the client is started.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sylavex_payment")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        val logger = Logger.getLogger("my.logger")
        this.nepClient = AllPosClient(this, logger, context, true)
        this.nepClient.start()
    }

    /**
     * Dispatches on the method name. getVersion, logoff, startUIRequest, postUIRequestResult and
     * abort reply at once. login, fetchOfflineTransactionList, terminalInformation and
     * startTransaction store result for a later client callback. Any other name gets
     * notImplemented.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if (call.method == "login") {
            Log.d("onMethodCall", "startService")
            try {
                // Stored before the arguments are parsed, so the catch below can answer it;
                // otherwise loginEnded answers it.
                loginResult = result
                val arguments = call.arguments as HashMap<String, Any>
                val url = arguments["sylavexUrl"] as String
                val merchantId = arguments["merchantId"] as String
                val ipAddress = arguments["ipAddress"] as String
                val terminalType = arguments["terminalType"] as Int
                val alphaCode = arguments["alphaCode"] as String
                val fraction = arguments["fraction"] as Int
                val numericalCode = arguments["numericalCode"] as Int
                defaultCurrency = Currency(alphaCode, fraction, numericalCode)
                // Only one server URL is passed, wrapped in a single-element array, with
                // FIRST_ALIVE as the load-balancing choice.
                loginrequest = LoginRequest(merchantId, arrayOf(url), LoadBalancingAlgorithm.FIRST_ALIVE, ipAddress)
                loginrequest!!.silentMode =  false;
                loginrequest!!.setUpdateActivated(false);
                loginrequest!!.terminalType = terminalType;
                nepClient.login(loginrequest);

            } catch (e: IOException) {
                // Replies with error code "1" and clears the field, so a later loginEnded finds
                // nothing to answer.
                if (loginResult != null) {
                    loginResult?.error("1", e.toString(), null)
                    loginResult = null
                }
            }
        } else if (call.method == "getVersion") {
            // Answered synchronously from the client's version property.
            result.success(nepClient.version)
        } else if (call.method == "fetchOfflineTransactionList") {
            fetchLocalTransactionResult = result
            nepClient.fetchLocalTransactionList();
        } else if (call.method == "logoff") {
            // Replies null right after calling logoff, without waiting for the client to finish.
            nepClient.logoff()
            result.success(null)
        } else if (call.method == "terminalInformation") {
            terminalInformationResult = result
            nepClient.getTerminalInformation();
        } else if (call.method == "startUIRequest") {
            Log.d("onMethodCall", "startUIRequest")
            val arguments = call.arguments as HashMap<String, Any>
            // Matched by enum name, so "QUESTION" gives ActionType.QUESTION. A string that matches
            // no constant leaves actionType null, and the UIRequest is then built with a null
            // type.
            var actionType: ActionType? = null
            for (at in ActionType.values()) {
                if (at.name == arguments["actionType"] as String) {
                    actionType = at
                    break
                }
            }
            val message = arguments["message"] as String
            val request = UIRequest(actionType, message);
            nepClient.startUIRequest(request);
            result.success(null)
        }
        else if (call.method == "postUIRequestResult") {
            Log.d("onMethodCall", "postUIRequestResult")
            val arguments = call.arguments as HashMap<String, Any>
            // The reply must be a String, or the cast throws before the signal is sent.
            resultPostUi = arguments["result"] as String
            actionResult = resultPostUi
            // notify must be called while holding uiResultSignal's monitor. resultPostUi is
            // assigned first so the thread woken in postUIRequest reads the new reply.
            synchronized(uiResultSignal){
                uiResultSignal.notify()
            }
            // Dart's future completes with null right away; the waiting thread takes the reply
            // from the fields set above.
            result.success(null)
        }
        else if (call.method == "abort") {
            Log.d("onMethodCall", "abort")
            nepClient.abort();
            result.success(null)
        }

        else if (call.method == "startTransaction") {
            Log.d("onMethodCall", "startTransaction")
            val arguments = call.arguments as HashMap<String, Any>
            val type = arguments["type"] as String
            Log.d("onMethodCall", "Payment type : $type")

            // This local shadows the field; it is copied into the field on the next line. An
            // unknown type name leaves both null.
            var transactionType: TransactionType? = null
            for (at in TransactionType.values()) {
                if (at.name == type) {
                    transactionType = at
                    break
                }
            }
            this.transactionType = transactionType
            // Dart sends amount as an Int, which is widened to Long; for example 1250 becomes
            // 1250L. forceCall and merchantTransactionId must be present, or their casts throw.
            val request = TransactionRequest(
                this.transactionType,
                (arguments["amount"] as Int).toLong(),
                defaultCurrency,
                arguments["forceCall"] as Boolean,
                arguments["merchantTransactionId"] as String
            )
            request.cashierID = arguments["cashierId"] as String
            // adviceId is read only for ADVICE_DEBIT; for other types the key may be absent.
            if (this.transactionType === TransactionType.ADVICE_DEBIT) {
                request.adviceId = arguments["adviceId"] as String
            }

            // Stored just before the start call, so transactionEnded can reply to it.
            transactionResult = result
            nepClient.startTransaction(request);
        } else {
            result.notImplemented()
        }
    }

    /**
     * Only the channel handler is removed; the client started in onAttachedToEngine is left
     * running.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Returns Dart's reply string, or null when no reply arrives in time. Every path goes through
     * actionResult or resultPostUi, which postUIRequestResult fills.
     */
    override fun postUIRequest(action: UIRequest?): String? {
        Log.d("callUIAction", "new message UIRequest")
        // Answers to an earlier request are cleared before this one is shown, so that only an
        // answer to this one ends the waits below.
        this.resultPostUi = null
        this.actionResult = null

        // The message goes through activity.runOnUiThread because channel calls are made on the
        // main thread. activity must already be set by onAttachedToActivity. When action is null,
        // nothing is sent.
        if (action != null)
            activity.runOnUiThread {
                // Dart receives one JSON string. A null labelList becomes an empty JSON array, and
                // code and actionType are sent as strings or null.
                this.channel.invokeMethod(
                    "UIRequest", JSONObject(
                        mapOf(
                            "message" to action.message,
                            "messageCode" to action.code?.toString(),
                            "actionType" to action.actionType?.toString(),
                            "labelList" to if (action.labelList === null) JSONArray() else JSONArray(
                                action.labelList
                            ),
                            "timeoutMS" to action.timeoutMs
                        )
                    ).toString()
                )
            }

        // A safe call, because action may still be null at this point.
        val actionType=action?.actionType
        Log.d("callUIAction", "actionType 2 $actionType")
        // For QUESTION and MENU the client's thread blocks on uiResultSignal until
        // postUIRequestResult notifies it or 20 s pass, unless the answer has already come.
        // resultPostUi then holds the answer, or null.
        if (actionType == ActionType.QUESTION || actionType == ActionType.MENU) {
            try {
                synchronized (uiResultSignal) {
                    // Wait (up to) 20 seconds iff we don't get a notification sooner
                    if (resultPostUi == null) uiResultSignal.wait(20000)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.d(
                "callUIAction", "return resultPostUi response " + resultPostUi
                        + " question " + action?.message
            )
            return resultPostUi
        }
        Log.d("callUIAction", "after while")

        this.action = action

        // Waits until we have received an answer from our POS or if we have timed out
        var timeout = action!!.timeoutMs / 500

        // The branches below only log which kind of action arrived; the wait that follows is the
        // same for every kind.
        if (action.actionType == ActionType.MESSAGE) {
            Log.d("callUIAction", "Display message action... " + action.message + " " + action.code)
        }
        if (action.actionType == ActionType.QUESTION) {
            Log.d("callUIAction", "Display question action..." + action.message + " " + action.code)

        } else if (action.actionType == ActionType.KEYS_ENTRY) {
            if (action.code == MessageCode.BT_DISCOVERY_QR_CODE_ENTRY) {
                Log.d("callUIAction", "Keys entry action for BT_DISCOVERY_QR_CODE_ENTRY...")
            } else {
                Log.d("callUIAction", "Display keys entry action...")
            }
        } else if (action.actionType == ActionType.MENU) {
            Log.d("callUIAction", "Display menu action...")
        } else {
            Log.e("callUIAction", "Unknown action " + action.actionType)
        }
        // timeout counts 500 ms steps using integer division. A timeoutMs of 30000 gives 60
        // passes, about 30 s. A timeoutMs under 500 gives 0, so the loop is skipped and
        // actionResult is returned as it stands.
        while (timeout > 0 && actionResult == null) {
            timeout--
            // Sleep for 500ms before next iteration loop
            try {
                // An interrupt is caught and the loop continues, so it does not end the wait
                // early.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        // Handles the case of the action saying it needs authentication
        if (action.isAuthenticationNeeded) {
            // In this branch only QUESTION gets the label check; the reply is returned as is
            // either way.
            if (action.actionType != ActionType.QUESTION) {
                Log.d("callUIAction", "Authentication only for question for the moment")
                return actionResult
            }
            val currentResult = actionResult
            // action.labelList must have at least one entry here, or indexing it throws.
            if (currentResult != null && currentResult.contentEquals(action.labelList[0])) {
                return actionResult
            }
        }

        return actionResult
    }

    /**
     * The pending Result is taken and cleared first, so this callback answers it at most once.
     * Both outcomes reply through success with a true or false flag, never through a channel
     * error. A null loginResponse makes the !! below throw.
     */
    override fun loginEnded(loginResponse: LoginResponse?) {
        val loginResult = this.loginResult
        this.loginResult = null
        Log.d("callUIAction", "new message loginEnded")

        if (loginResponse!!.globalStatus === GlobalStatus.SUCCESS) {
            Log.d("MyApp", "succes login")
            if (loginResult != null) {
                loginResult.success(SylavexPluginResponse(true, mapOf()).toMap())
            }
        } else {
            Log.d("MyApp", "error login")
            if (loginResult != null) {
                Log.d("MyApp", "before send error")
                loginResult.success(SylavexPluginResponse(false,  mapOf()).toMap())
            }
        }

        // Each entry of the extended result list is logged on its own line.
        var errors = ""
        for (e in loginResponse.extendedResultList) {
            Log.d("MyApp", "Error while login ended => $e")
            errors += " | $e"
        }

    }

    /**
     * The response is kept in a field. When it is non-null, its fields are flattened into one JSON
     * string for Dart; a null response sends nothing. transactionResult must have been set by
     * startTransaction, or the !! throws.
     */
    override fun transactionEnded(transactionResponse: TransactionResponse?) {
        this.transactionResponse=transactionResponse
        if(transactionResponse!=null){ Log.d("transactionResponse", "transactionResponse :$transactionResponse")
            transactionResult!!.success(
                JSONObject(
                    mapOf(
                        "globalStatus" to transactionResponse.globalStatus.toString(),
                        "extendedResultList" to if (transactionResponse.extendedResultList === null) JSONArray() else JSONArray(
                            transactionResponse.extendedResultList
                        ),
                        "authorizationCode" to transactionResponse.authorizationCode,
                        "merchantTicket" to transactionResponse.merchantTicket,
                        "customerTicket" to transactionResponse.customerTicket,
                        "handWrittenTicket" to transactionResponse.handWrittenTicket,
                        "smsTicket" to transactionResponse.smsTicket,
                        "maskedPan" to transactionResponse.maskedPan,
                        "cardEndOfValidity" to transactionResponse.cardEndOfValidity,

                        "localTransactionCount" to transactionResponse.localTransactionsCount,
                        "merchantLabel" to transactionResponse.merchantLabel,
                        "initialDebitTransactionId" to transactionResponse.initialDebitTransactionId,
                        "dateTime" to transactionResponse.dateTime,
                        "scheme" to transactionResponse.scheme,
                        "aid" to transactionResponse.aid,
                        "applicationName" to transactionResponse.applicationName,
                        "amount" to transactionResponse.amount,
                        "tipsAmount" to transactionResponse.tipsAmount,
                        "adviceId" to transactionResponse.adviceId,
                        "entryMode" to transactionResponse.entryMode,
                        "testCard" to transactionResponse.isTestCard,
                        "localMode" to transactionResponse.isLocalMode,
                        "trsRecorded" to transactionResponse.isTrsRecorded

                    )
                ).toString()
            )

        }

    }

    /**
     * The pending Result is taken and cleared first. A non-null terminalInformation gives a true
     * response carrying six fields; a null one gives a false response with an empty map. Failures
     * are reported through success, never error.
     */
    override fun getTerminalInformationEnded(terminalInformation: TerminalInformation?) {
        val terminalInformationResult = this.terminalInformationResult
        this.terminalInformationResult = null
        Log.d("TerminalInformation", terminalInformation.toString())
        try {
            if (terminalInformation != null) {
                Log.d("MyApp", "succes getTerminalInformationEnded")
                if (terminalInformationResult != null) {
                    terminalInformationResult.success(
                        SylavexPluginResponse(
                            true,
                            mapOf(
                                "clientVersion" to terminalInformation.clientVersion,
                                "firmwareVersion" to terminalInformation.firmwareVersion,
                                "model" to terminalInformation.model,
                                "offlineTransactionsCount" to terminalInformation.offlineTransactionsCount,

                                "serialNumber" to terminalInformation.serialNumber,
                                "supplier" to terminalInformation.supplier,

                                )
                        ).toMap()
                    )
                }

            } else {
                Log.d("MyApp", "error getTerminalInformationEnded")
                if (terminalInformationResult != null) {
                    terminalInformationResult.success(
                        SylavexPluginResponse(
                            false,
                            mapOf()
                        ).toMap()
                    )
                }
            }
        } catch (e: IOException) {
            // An IOException during the reply is also turned into a false response with an empty
            // map.
            if (terminalInformationResult != null) {
                terminalInformationResult.success(SylavexPluginResponse(false,  mapOf()).toMap())
            }
        }

    }

    /**
     * count is the local transaction count reported by the client. It is returned under the same
     * key name used by terminalInformation.
     */
    override fun fetchLocalTransactionListEnded(count: Int) {
        // Taken and cleared before replying, so one client callback answers one request.
        val fetchLocalTransactionResult = this.fetchLocalTransactionResult
        this.fetchLocalTransactionResult = null
        if (fetchLocalTransactionResult != null) {
            fetchLocalTransactionResult.success(SylavexPluginResponse(true,mapOf("offlineTransactionsCount" to count)).toMap() )
        }
    }

    /**
     * The cast throws if the host activity is not a FlutterActivity. The stored activity is what
     * postUIRequest uses for runOnUiThread.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {

        this.activity=binding.activity as FlutterActivity
    }

    /**
     * The current activity is kept; onReattachedToActivityForConfigChanges then replaces it with
     * the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
    }
}
