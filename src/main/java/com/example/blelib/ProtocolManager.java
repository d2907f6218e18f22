/*
 * Acts as the GATT callback passed to BtEngineManager.setBtCallBack and routes events.
 * Connection-state and service-discovery events are forwarded to the engine, which drives
 * discovery and notification setup. Notified characteristic values go straight to the MyData sink.
 * Read, write and RSSI results are only logged.
 */
package com.example.blelib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

/**
 * 协议管理类.
 */
@SuppressLint("NewApi")
public class ProtocolManager extends BluetoothGattCallback {

    public static final int DEFAULT_PORT = 0x00;

    private BtEngineManager mBtManager;
    MyData mMyData;
    

    /**
     * Keeps only the engine and the sink, which must be the engine's instances for events to reach
     * the right place.
     */
    public ProtocolManager(Context context,BtEngineManager bt, int port, MyData myData) {
		this.mBtManager = bt;
        this.mMyData = myData;
	}

    public MyData getMyData(){
        return mMyData;
    }
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		
		try {
			// Passes the raw notified bytes to the sink. Any exception it throws is logged and
			// swallowed, so the base callback below still runs.
			mMyData.todo(characteristic.getValue());
		} catch (Exception e) {
			Log.d("onCharacteristicChanged_characteristic_exception", e.toString());
		}
		
		super.onCharacteristicChanged(gatt, characteristic);
	}


	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
		
		try {
			// The bytes are decoded as UTF-8 only for the log. A decoding failure is caught and
			// does not affect the status.
			Log.d("onCharacteristicRead_characteristic_status", 
					new String(characteristic.getValue(), "utf-8")+"_"+status);
		} catch (Exception e) {
			Log.d("onCharacteristicRead_characteristic_exception", e.toString());
		}
		
		super.onCharacteristicRead(gatt, characteristic, status);
	}
	

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		
		try {
			Log.d("onCharacteristicWrite_characteristic_status", 
					new String(characteristic.getValue(), "utf-8")+"_"+status);
		} catch (Exception e) {
			Log.d("onCharacteristicWrite_characteristic_exception", e.toString());
		}
		
		
		super.onCharacteristicWrite(gatt, characteristic, status);
	}

	
	@Override  
    //发现新服务端  
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {  
		Log.d("onServicesDiscovered_status", status+"");
        super.onServicesDiscovered(gatt, status); 
        // Forwarded after logging, so the engine's broadcast and notification enabling happen on
        // the callback thread.
        mBtManager.onServicesDiscovered(gatt, status);
	}


	
	
	@Override  
              //连接状态改变  
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {  
        Log.d("onConnectionStateChange_status_newState", status+"_"+newState);
              super.onConnectionStateChange(gatt, status, newState); 
              
              // The engine decides what each state means, including treating status 133 as a
              // failed connection.
              mBtManager.onConnectionStateChange(gatt, status, newState);
       } 
	
	 @Override  
     //读取远程设备信号强度
     public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {  
           Log.d("onReadRemoteRssi_rssi_status", rssi+"_"+status);
           super.onReadRemoteRssi(gatt, rssi, status); 
       }

}
