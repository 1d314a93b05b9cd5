/*
 * Wraps one Paho Android MQTT client that connects to a broker, subscribes to a device's topic
 * tree and then publishes a JSON message for that device. The hosting Context must implement
 * MqttUi, which receives failure notices, short messages and the raw certificate streams used for
 * TLS. A successful connect leads to subscribeToTopic, and a successful subscription leads to
 * publishToTopic, so each message is published only after the broker acknowledges the
 * subscription. Failures along this chain are logged, and connect and subscribe failures also call
 * onMqttFailure. After close the client field is null, so connectAndPublish and disconnect do
 * nothing.
 */
package com.syvoria.unica;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONException;
import org.json.JSONObject;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttHelper {
	private String clientId;
	private Context context;
	/**
	 * Used when the constructor receives an empty URI string.
	 */
	private String serverUri="ssl://broker.example:8883";
    private MqttAndroidClient mqttClient;
    private MqttUi uiListener;
    private final int connectTimeout = 10000;

    /**
     * Callbacks the hosting Context must provide; getRawResource supplies the certificate streams
     * read when the URI selects TLS.
     */
    public interface MqttUi{
        public void onMqttFailure();
        public void showMessage(String msg, int duration);
        public InputStream getRawResource(int id);
    }

    /**
     * serverUri must not be null because length() is called on it, and an empty string keeps the
     * default. The Context must implement MqttUi, otherwise construction fails with a
     * ClassCastException. The client is created once here with the client id from CommonUtils.
     */
    public MqttHelper(Context context, String serverUri){
        clientId = CommonUtils.getClientId(context);
        this.context=context;
        if (serverUri.length()>0) this.serverUri = serverUri;  

        try {
            // Casting here makes a Context that does not implement MqttUi fail at construction
            // rather than on the first callback.
            uiListener = (MqttUi) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MqttListener");
        }
        Log.d("MQTT", "MqttHelper costructor mqttAndroidClient new serverUri=" + this.serverUri );
		
        mqttClient = new MqttAndroidClient(context, this.serverUri, clientId);

        // This default callback only logs, and setCallback replaces it.
        mqttClient.setCallback(new MqttCallbackExtended(){

            @Override
            public void connectComplete(boolean b, String s) {
                Log.d("MQTT", "mqtt connectComplete" + s);
            }
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                Log.d("MQTT", "mqtt messageArrived " + message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

            }

            @Override
            public void connectionLost(Throwable t) {
            }
        });
		
    }


    /**
     * Returns early with a toast when no network is available. Otherwise it connects
     * asynchronously, without automatic reconnect and with a clean session. It subscribes and
     * publishes only when both deviceId and message are non-null, so connect(null, null) just
     * opens the connection.
     */
    public void connect(final String deviceId, final String message){
        if (!CommonUtils.isNetworkAvailable(context)){
            Toast.makeText(context, R.string.noInternetConnection,Toast.LENGTH_LONG).show();
            return;
        }
        try {

            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setAutomaticReconnect(false);
            mqttConnectOptions.setCleanSession(true);
            mqttConnectOptions.setUserName("app_user");
            mqttConnectOptions.setConnectionTimeout(15);
            mqttConnectOptions.setKeepAliveInterval(60);
            if (serverUri.contains("ssl")){
                // TLS with the bundled CA and client certificate
                TlsSocketFactory.Builder builder = new TlsSocketFactory.Builder();
                try {
                    builder.setTrustCertificate(uiListener.getRawResource(R.raw.cubitca2069));
                    builder.setKeyCertificate(uiListener.getRawResource(R.raw.mysicep));
                    builder.setPassword("KEYSTORE_PASSWORD");
                    mqttConnectOptions.setHttpsHostnameVerificationEnabled(false);
                    mqttConnectOptions.setSocketFactory(new TlsSocketFactory(builder));
                    // Overrides the 15 seconds set above, so TLS connections time out after 10
                    // seconds.
                    mqttConnectOptions.setConnectionTimeout(10);
                } catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException | KeyManagementException | UnrecoverableKeyException e) {
                    Log.d("MQTT", "connectAndSubscribeAndPublish33 ERROR=" + e.getMessage());
                }
            }
            
            mqttClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    mqttClient.setBufferOpts(disconnectedBufferOptions);
                    if (message != null && deviceId != null) {
                        subscribeToTopic(deviceId, message);
                    }
                }
                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable exception) {
                    Log.d("MQTT", " mqttAndroidClient.connect onFailure Failed to connect to: " + serverUri+exception.toString());
                    uiListener.onMqttFailure();
					// The UI is told of the failure before the disconnect, then shown the
					// exception text.
					disconnect();
					uiListener.showMessage("Error: "+exception.toString(),Toast.LENGTH_SHORT);
                }
            });
        } catch (Exception e) {
			Log.d("MQTT", "connect() EXCEPTION ERROR=" + e.getMessage());
        }
    }

	/**
	 * Unregisters and closes the client, then drops it. An IllegalArgumentException still clears
	 * the field, so later calls treat the client as gone.
	 */
	public void close(){
        try {
            if (mqttClient!=null){
                mqttClient.unregisterResources();
                mqttClient.close();
                mqttClient=null;
            };
        } catch (IllegalArgumentException e) {
            mqttClient = null;
        }
    }
	
	/**
	 * Note the argument order is message first, then deviceId, the reverse of connect and
	 * subscribeToTopic.
	 */
	public void connectAndPublish(final String message, final String deviceId){
        // When disconnected, the subscribe-and-publish happens in connect's success callback. When
        // connected, the topic is subscribed again before every publish.
        try {
            if (mqttClient == null)
                return;
            if (!mqttClient.isConnected()){
                connect(deviceId, message);
            }else{
                subscribeToTopic(deviceId, message);
            }
        } catch (IllegalArgumentException e) {
            Log.d("MQTT", "connectAndSubscribeAndPublish Exception22 subscribing to ERROR=" + e.getMessage());
        }
	}

	/**
	 * Subscribes to the wildcard "dev/<deviceId>/#" at QoS 2 and publishes only on success. For
	 * example, deviceId "A1" subscribes to "dev/A1/#" and then publishes to "cloud/A1".
	 */
	private void subscribeToTopic(final String deviceId, final String message){
		if (deviceId == null)
			return;
		
        try {
            Log.d("MQTT", "Mqtt subscribeToTopic to=dev/" + deviceId + "/#");
            mqttClient.subscribe("dev/" + deviceId + "/#", 2, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d("MQTT", "Mqtt, Subscribed success to dev/" + deviceId + "/#");
                    publishToTopic(deviceId, message);
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d("MQTT", "Mqtt, Subscribed fail to dev/" + deviceId + "/#");
                    uiListener.onMqttFailure();
                }
            });
        }catch (MqttException mqtte) {
            Log.d("MQTT", "Exceptionst subscribingto to dev/" + deviceId + "ERROR=" + mqtte.getMessage());
        } catch (IllegalArgumentException iae) {
			Log.d("MQTT", "Exception22 subscribingto to dev/" + deviceId + "ERROR=" + iae.getMessage());
		}
	}

    private void publishToTopic(String deviceId, String message){
        try {
            // Parsing is a gate: text that is not a JSON object raises JSONException, which is
            // caught, and nothing is published. The parsed object is only used for the indented
            // log line, and the payload is the original string's UTF-8 bytes.
            JSONObject js=new JSONObject(message);
            Log.d("MQTT", "Mqtt publishToTopic() on topic:cloud/" + deviceId+" json= "+js.toString(4));

            byte[] b = message.getBytes("UTF-8");
            MqttMessage msg = new MqttMessage(b);
            msg.setQos(2);
            mqttClient.publish("cloud/" + deviceId, msg);

        } catch (UnsupportedEncodingException | MqttException e) {
            Log.d("MQTT", "Exception3 publishToTopic to cloud/" + deviceId + " ERROR=" + e.getMessage());
        } catch(IllegalArgumentException iae) {
            Log.d("MQTT", "Exception33 publishToTopic to cloud/" + deviceId + " ERROR=" + iae.getMessage());
        } catch (JSONException e) {
            Log.d("MQTT", "Exception333 publishToTopic to cloud/" + deviceId + " ERROR=" + e.getMessage());
        }
    }

	/**
	 * Disconnects asynchronously and ignores the result. The client object is kept, so connect can
	 * be called again afterwards.
	 */
	public void disconnect(){
        try {
            if (mqttClient != null) {
                Log.d("MQTT", "Mqtt mqttAndroidClient != null and client id=" + mqttClient.getClientId());

                mqttClient.disconnect().setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken arg0) {
                    }

                    @Override
                    public void onFailure(IMqttToken arg0, Throwable arg1) {
                    }
                });


            }
        }catch (MqttException mqtte) {
            Log.d("MQTT", "Exception6 disconnectERROR=" + mqtte.getMessage());
        } catch (IllegalArgumentException iae) {
			Log.d("MQTT", "Exception5 disconnectERROR=" + iae.getMessage());
        } catch (Exception e) {
			Log.d("MQTT", "Exception7 disconnectERROR=" + e.getMessage());
        }
	}
	
	/**
	 * Replaces the logging callback installed by the constructor, which requires the client to
	 * still exist, i.e. before close.
	 */
	public void setCallback(MqttCallbackExtended callback) {
    	mqttClient.setCallback(callback);
	}
}
