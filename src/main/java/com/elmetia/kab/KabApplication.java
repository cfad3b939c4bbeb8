/*
 * Application subclass that keeps a static reference to itself and owns the Dispatcher and
 * Controller for the whole process. onCreate creates both, initializes the controller, then
 * registers it as the dispatcher's listener. onTerminate closes the database through the
 * controller. It also stores login state, the init service URL and the last membership value, and
 * hands out ids from a static transaction counter.
 */
package com.elmetia.kab;

import android.app.Application;

import com.elmetia.kab.dispatcher.Dispatcher;
import com.elmetia.kab.util.MyLogger;

public class KabApplication extends Application {
	private static MyLogger logger = MyLogger.getLogger("KabApplication");
    /**
     * Set by the constructor, which the platform runs when it creates the application.
     */
    private static KabApplication sInstance = null;
    
    private Controller mController = null;
    private Dispatcher mDispatcher = null;
    private static int sTransId = 0;
    private boolean mIsLogin = false;
    private String mInitServiceUrl = null;
    /**
     * -1 until setLastMemberShip is called.
     */
    private int mLastMemberShip = -1;

    public KabApplication() {
    	sInstance = this;
    }
    
    /**
     * If no instance exists yet, this constructs one, but its mController and mDispatcher stay
     * null until onCreate runs on it.
     */
    public static KabApplication getInstance() {
    	if(sInstance == null) {
    		sInstance = new KabApplication();
    	}
    	
    	return sInstance;
    }

    @Override
    public void onCreate() {
        logger.v("onCreate() ---> Enter");
        super.onCreate();
        
        mDispatcher = Dispatcher.getInstance(null);
        mController = Controller.getInstance(this);
        
        // The controller is initialized before it is registered, so the dispatcher only sends
        // events to a controller that is already set up.
        mController.initController();
        
        // Register controller as a listener for dispatcher events
        mDispatcher.setListener(mController);
        
        logger.v( "onCreate() ---> Exit");
    }

    @Override
    public void onTerminate() {
        logger.v( "onTerminate() ---> Enter");
        // This relies on onCreate having set mController.
        mController.getDBController().closeDB();
        super.onTerminate();
        
        logger.v( "onTerminate() ---> Exit");
    }

    @Override
    public void onLowMemory() {
    	logger.v( "onLowMemory() ---> Enter");
        super.onLowMemory();
        
        logger.v( "onLowMemory() ---> Exit");
    }

    public Dispatcher getEventDispatcher() {
        return mDispatcher;
    }

    public Controller getController() {
        return mController;
    }

	/**
	 * @return the next transaction id, wrapping to 0 after Integer.MAX_VALUE
	 */
	public static int getTransId() {
		// The check comes before the increment, so the counter never overflows: the first call
		// returns 1, a counter at MAX_VALUE - 1 returns MAX_VALUE, and the call after that returns
		// 0.
		if(sTransId<Integer.MAX_VALUE){
			sTransId++;
		}else{
			sTransId = 0;
		}
		return sTransId;
	}

	public void setInitServiceUrl(String url){
		mInitServiceUrl = url;
	}
	
	public String getInitServiceUrl(){
		return mInitServiceUrl;
	}
	
	public void setLastMemberShip(int lastMShip){
		mLastMemberShip = lastMShip;
	}
	
	public int getLastMemberShip(){
		return mLastMemberShip;
	}
	
	/**
	 * @param isLogin the isLogin to set
	 */
	public void setIsLogin(boolean isLogin) {
		this.mIsLogin = isLogin;
	}

	/**
	 * @return the isLogin
	 */
	public boolean isLogin() {
		return mIsLogin;
	}
	
}
