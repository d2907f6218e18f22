/*
 * Manages a single GATT client connection to a BLE peripheral with a custom service, and reports
 * its progress both to a MyData sink and as context broadcasts. The caller sets a
 * BluetoothGattCallback and a MyData, then calls connectBtDevice. That callback must forward
 * connection and discovery events into onConnectionStateChange and onServicesDiscovered. Once the
 * link is up, services are discovered and notifications on the TX characteristic are enabled. Only
 * then is the state marked connected, so writeBtMsg can send to the RX characteristic.
 * closeBtConection and exitBt release the GATT client.
 */
package com.example.blelib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

@SuppressLint("NewApi")
public class BtEngineManager{

	
	private Context mContext;
	/**
	 * Holds one of the three STATE_ constants. It becomes STATE_CONNECTED only in
	 * onServicesDiscovered, not when the link itself comes up, so isConnected stays false until
	 * discovery has succeeded.
	 */
	private int mConnectionState ;  
    
	/**
	 * These values equal the numeric connection states that Android passes as newState, which is
	 * why onConnectionStateChange can switch on newState against them directly.
	 */
	private static final int STATE_DISCONNECTED = 0;//连接断开         
    private static final int STATE_CONNECTING = 1;//连接中         
    private static final int STATE_CONNECTED = 2;//已连接 
    
    /**
     * Each of the GATT_ actions is sent by sendStatusBroadcast with the device address and name as
     * extras.
     */
    public final static String ACTION_GATT_CONNECTING = "com.gplus.blacelet.broadcast.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_CONNECTED = "com.gplus.blacelet.broadcast.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.gplus.blacelet.broadcast.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CONNECTFAILED = "com.gplus.blacelet.broadcast.ACTION_GATT_CONNECTFAILED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.gplus.blacelet.broadcast.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    /**
     * Sent without extras whenever the custom service or one of its two characteristics cannot be
     * found.
     */
    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
    

   
    public final static UUID TX_POWER_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public final static UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Both characteristics live under this service: writeBtMsg writes to RX_CHAR_UUID, and
     * enableTXNotification subscribes to TX_CHAR_UUID.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("CDEACB80-5235-4C07-8846-93A37EE6B86D");//service id
    public static final UUID RX_CHAR_UUID = UUID.fromString("CDEACB82-5235-4C07-8846-93A37EE6B86D");    //接收特征数据id  service下面的id 
    public static final UUID TX_CHAR_UUID= UUID.fromString("CDEACB81-5235-4C07-8846-93A37EE6B86D");  //发送特征数据id


    /**
     * Passed to connectGatt. Events reach this class only if this callback forwards them, as
     * ProtocolManager does.
     */
    BluetoothGattCallback mBluetoothGattCallback;

    /**
     * Must be set before any connection event arrives, because every handled state calls into it.
     */
    private MyData mMyData;
    
  
	
	
	public void setBtCallBack(BluetoothGattCallback mBluetoothGattCallback){
		this.mBluetoothGattCallback = mBluetoothGattCallback;
	}
	
	
	public void setMyData(MyData mMyData){
		this.mMyData = mMyData;
	}
    

	
    private BluetoothGatt mBluetoothGatt;
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    public String mBluetoothDeviceAddress;

	
	/**
	 * The adapter is taken from the system BluetoothManager once. The log call dereferences it, so
	 * a device without an adapter fails here.
	 */
	public BtEngineManager(Context mContext){
		mConnectionState = STATE_DISCONNECTED;
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);  
		mBluetoothAdapter = mBluetoothManager.getAdapter();  
		Log.d("BtEngineManager   mBluetoothAdapter", mBluetoothAdapter.toString());
		this.mContext = mContext;
	}
	
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {  
		Log.d("onConnectionStateChange_mConnectionState", status+"_"+newState);
		
           switch (newState) {  
				case STATE_CONNECTED:  
					if(status != 133){
						mMyData.todoConnected();
             		 // 连接成功后去找服务  
                 		sendStatusBroadcast(gatt, ACTION_GATT_CONNECTED);  
                 		// The result comes back asynchronously through the callback into
                 		// onServicesDiscovered. Until then mConnectionState stays at
                 		// STATE_CONNECTING, as set by connectBtDevice.
                 		gatt.discoverServices();  
					}else{
						mMyData.todoDisconnected_failed();

						sendStatusBroadcast(gatt, ACTION_GATT_CONNECTFAILED);  
					}
                 	  
                   break;  
					case STATE_CONNECTING:  
						mMyData.todoConnecting();

						sendStatusBroadcast(gatt, ACTION_GATT_CONNECTING);  
						mConnectionState = STATE_CONNECTING; 
                   		break;  
					case STATE_DISCONNECTED:  
						mMyData.todoDisconnected();

						sendStatusBroadcast(gatt, ACTION_GATT_DISCONNECTED);  
						mConnectionState = STATE_DISCONNECTED; 
                   		break;  
                default:  
                   break;  
           }  
       }

/*
* 重新回调搜索成功
* */
public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On a failed discovery nothing is broadcast and the state is not advanced, so writes
        // remain blocked.
        if (status == BluetoothGatt.GATT_SUCCESS) {
        		Log.d("onServicesDiscovered","mBluetoothGatt = "+mBluetoothGatt);
                sendStatusBroadcast(gatt, ACTION_GATT_SERVICES_DISCOVERED);  
                // Notifications are enabled before the state is marked connected. A write is
                // therefore refused until both discovery and this subscription request have
                // happened.
                enableTXNotification();
                mConnectionState = STATE_CONNECTED;
                Log.d("onServicesDiscovered_mConnectionState", mConnectionState+"");
        }
}



       /*
        * 连接到deviceAddress
        * */
       public boolean connectBtDevice(final String deviceAddress) {  
           // Returns false without touching the existing connection when either the adapter or the
           // address is missing.
           if (mBluetoothAdapter == null || deviceAddress == null) {  
        	   Log.w("connectBtDevice", "BluetoothAdapter not initialized or unspecified address.");
        	   return false;  
           }  
          
           // For a malformed address getRemoteDevice throws IllegalArgumentException rather than
           // returning null, so this null check does not catch that case.
           final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);  
           if (device == null) {  
        	   Log.w("connectBtDevice", "Device not found.  Unable to connect.");
               return false;  
           }

           // With autoConnect true the system keeps the request pending and connects whenever the
           // device comes into range, so this can take long. setBtCallBack must be called before
           // this. A previous GATT client is closed first so that it stops auto-connecting.
           closeBtConection();
           mBluetoothGatt = device.connectGatt(mContext, true, mBluetoothGattCallback);

           Log.d("connectBtDevice", "Trying to create a new connection.");
           
           // Stored only after closeBtConection, which clears this field, has run.
           mBluetoothDeviceAddress = deviceAddress;  
           
           mConnectionState = STATE_CONNECTING;  
           Log.d("connectBtDevice_mConnectionState", mConnectionState+"");

           return true;  
       }
       
       
       public int getConnectState(){
    	   return mConnectionState;
       }

       public boolean isConnected(){
           if(mConnectionState == STATE_CONNECTED){
               return true;
           }else {
               return false;
           }
       }

       /**
        * * 断开连接
        * */
       public void disconnectBtDevice() {  
           if (mBluetoothAdapter == null || mBluetoothGatt == null) {  
        	   Log.d("disconnectBtDevice", "BluetoothAdapter not initialized");
               return;  
           }  
           // disconnect only starts the teardown. The state is set to disconnected at once, and
           // the later callback with a disconnected newState also notifies the sink and
           // broadcasts.
           mBluetoothGatt.disconnect();  
           mConnectionState = STATE_DISCONNECTED;   
           Log.d("disconnectBtDevice_mConnectionState", mConnectionState+"");
       }  
          
       
       /**
        * 关闭mBluetoothGatt
        * */
       public void closeBtConection() {  
           if (mBluetoothGatt == null) {  
               return;  
           }  
           // Cleared together with the GATT client so that no stale address survives a close.
           mBluetoothDeviceAddress = null;  
           
           mBluetoothGatt.close();
           // Nulling the reference makes a second close a no-op and makes disconnectBtDevice
           // return early.
           mBluetoothGatt = null;  
           mConnectionState = STATE_DISCONNECTED; 
           Log.d("closeBtConection_mConnectionState", mConnectionState+"");

       }  
       
       
       /**
        * * 发送广播
        * */
       private void sendBtBroadCast(final String action) {  
          final Intent intent = new Intent(action);  
          this.mContext.sendBroadcast(intent);  
       }  
       
       public void exitBt(){
           // Disconnects, then closes. Once the adapter is nulled, connectBtDevice always returns
           // false for this instance.
           disconnectBtDevice();
    	   closeBtConection();
    	   mBluetoothAdapter = null;  
    	   mContext = null;
       }
       
       
     public void writeBtMsg(byte[] data){
           // Gated on STATE_CONNECTED, which only onServicesDiscovered sets.
           if(!isConnected()){
               Log.e("writeBtMsg","disconnect!");
               return;
           }

           BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
           if (RxService == null) {
               Log.e("writeBtMsg","Rx service not found!");
               sendBtBroadCast(DEVICE_DOES_NOT_SUPPORT_UART);
               return;
           }
           BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
           if (RxChar == null) {
               Log.d("writeBtMsg","Rx charateristic not found!");
               sendBtBroadCast(DEVICE_DOES_NOT_SUPPORT_UART);
               return;
           }
           boolean status = false;
    	   
    	   RxChar.setValue(data);
    	   // Android allows only one outstanding GATT operation, so this returns false while
    	   // another is pending. The boolean is only logged here, and the completion arrives later
    	   // in onCharacteristicWrite.
    	   status = mBluetoothGatt.writeCharacteristic(RxChar);
    	   
    	   Log.d("writeBtMsg_status", status+"");
       }
       
       
       /**
        * *激活绑定的状态的特征用来读取  
        * */
       private void enableTXNotification(){
    	   
    	   
           if(mBluetoothGatt == null){

               Log.d("enableTXNotification","mBluetoothGatt null"+ mBluetoothGatt);
               sendBtBroadCast(DEVICE_DOES_NOT_SUPPORT_UART);
               return;
           }
           BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
           if (RxService == null) {
                Log.d("enableTXNotification","Rx service not found!");
               sendBtBroadCast(DEVICE_DOES_NOT_SUPPORT_UART);
               return;
           }
           
           BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
           if (TxChar == null) {
                Log.e("enableTXNotification","Tx charateristic not found!");
               sendBtBroadCast(DEVICE_DOES_NOT_SUPPORT_UART);
               return;
           }
           // This call only enables local delivery of notifications. Writing
           // ENABLE_NOTIFICATION_VALUE to the CCCD descriptor is what asks the peripheral to start
           // sending them.
           mBluetoothGatt.setCharacteristicNotification(TxChar,true);

           BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
           descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
           mBluetoothGatt.writeDescriptor(descriptor);
           
       }
       
       
       /**
        * *发送连接状态广播
        * **/
       
       private void sendStatusBroadcast(BluetoothGatt gatt, String action){
               
    	   Intent statusIntent = new Intent(action);
    	   // The EXTRA_DEVICE key carries the address as a String here rather than a
    	   // BluetoothDevice, so receivers must read both extras with getStringExtra.
    	   statusIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice().getAddress());
    	   statusIntent.putExtra(BluetoothDevice.EXTRA_NAME, gatt.getDevice().getName());
    	   this.mContext.sendBroadcast(statusIntent);
       }

       public void startscan(BluetoothAdapter.LeScanCallback mLeScanCallback) {
           Log.d("startscan",mBluetoothAdapter.toString() + "<<===>>"+mLeScanCallback.toString());
           // Uses the LE scan API that takes a LeScanCallback. stopscan must be given the same
           // callback object to end this scan.
           mBluetoothAdapter.startLeScan(mLeScanCallback);
       }
       public void stopscan(BluetoothAdapter.LeScanCallback mLeScanCallback) {
           mBluetoothAdapter.stopLeScan(mLeScanCallback);
       }

}
