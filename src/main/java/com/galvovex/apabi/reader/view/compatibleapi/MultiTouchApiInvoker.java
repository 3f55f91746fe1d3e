/*
 * Reaches MotionEvent's multi-touch members through reflection, looking each method or constant up
 * by name at the time of use. The single instance from getInstance copies the ACTION_* constants
 * from MotionEvent into instance fields when it is built, replacing their preset values, except
 * ACTION_MASK which stays 0xff. The pointer helpers invoke MotionEvent methods by name and return
 * -1 when reflection fails, and getAction and getPtrIndex build on them to decode an event. Static
 * fields cache whether getPointerCount exists, shared by every caller.
 */
package com.galvovex.apabi.reader.view.compatibleapi;

import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class MultiTouchApiInvoker {
	/***
	 * Get the integer value of a public static field of MotionEvent.
	 * @param fieldName
	 * @return
	 */
	public int getValueOfPublicStaticIntField(String fieldName) {
		// The named field must exist on MotionEvent as a public static int, because a failed
		// lookup yields null, which cannot be unboxed.
		return (Integer)gatValueOfPublicStaticField(fieldName);
	}
	
	/**
	 * Passes null to Field.get because the field is static; any caught lookup or access exception
	 * is printed and null is returned.
	 */
	public Object gatValueOfPublicStaticField(String fieldname) {
		Object value = null;
		
		try {
			Field field = MotionEvent.class.getField(fieldname);
			value = field.get(null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Maps a method name to whether MotionEvent has a public no-argument method of that name; only
	 * successful lookups are stored.
	 */
	private static HashMap<String, Boolean> mMethodExistenceMap = new HashMap<String, Boolean>();
	/**
	 * After the first isMultiTouchSupported call, mChecked is true and mSupported holds that
	 * call's answer for all later calls.
	 */
	private static boolean mChecked = false;
	private static boolean mSupported = false;
	private static MultiTouchApiInvoker mInstance = null;

	/**
	 * Each name must match a public MotionEvent method with the parameter shape its helper
	 * expects.
	 */
	public static final String FUNC_GET_POINTER_COUNT = "getPointerCount";
	public static final String FUNC_GET_X_BY_INDEX = "getX";
	public static final String FUNC_GET_Y_BY_INDEX = "getY";
	public static final String FUNC_GET_POINTER_ID = "getPointerId";
	public static final String FUNC_FIND_POINTER_INDEX = "findPointerIndex";
	
	private MultiTouchApiInvoker() {
		retrieveActionMemberValues();
	}
	
	public static MultiTouchApiInvoker getInstance() {
		if ( mInstance == null ) {
			mInstance = new MultiTouchApiInvoker();
		}
		
		return mInstance;
	}

	// MotionEvent.ACTION Members
	
	// ref: MotionEvent 
	public int ACTION_MASK          			 = 0xff;
	/**
	 * Preset action codes; the constructor overwrites every one from ACTION_DOWN down with
	 * MotionEvent's own value.
	 */
	public int ACTION_DOWN   			 		 = 0;
	public int ACTION_UP   						 = 1;
	public int ACTION_MOVE    					 = 2;
	public int ACTION_CANCEL 					 = 3;
	public int ACTION_OUTSIDE 					 = 4;
	public int ACTION_POINTER_DOWN  			 = 5;
	public int ACTION_POINTER_1_DOWN 			 = 5;
	public int ACTION_POINTER_2_DOWN 			 = 0x00000105;
	public int ACTION_POINTER_3_DOWN 			 = 0x00000205;
	public int ACTION_POINTER_UP    			 = 6;
	public int ACTION_POINTER_1_UP			 	 = 6;
	public int ACTION_POINTER_2_UP			 	 = 0x00000106;
	public int ACTION_POINTER_3_UP			 	 = 0x00000206;
	/**
	 * Together these pull the pointer index out of a raw action: (0x0206 & 0xff00) >> 8 = 2.
	 */
	public int ACTION_POINTER_ID_MASK   		 = 0x0000ff00;
	public int ACTION_POINTER_ID_SHIFT  		 = 8;

	public final String FIELD_ACTION_DOWN				= "ACTION_DOWN";
	public final String FIELD_ACTION_UP   				= "ACTION_UP";
	public final String FIELD_ACTION_MOVE    				= "ACTION_MOVE";
	public final String FIELD_ACTION_CANCEL 				= "ACTION_CANCEL";
	public final String FIELD_ACTION_OUTSIDE 				= "ACTION_OUTSIDE";
	public final String FIELD_ACTION_POINTER_DOWN  		= "ACTION_POINTER_DOWN";
	public final String FIELD_ACTION_POINTER_1_DOWN 		= "ACTION_POINTER_1_DOWN";
	public final String FIELD_ACTION_POINTER_2_DOWN 		= "ACTION_POINTER_2_DOWN";
	public final String FIELD_ACTION_POINTER_3_DOWN 		= "ACTION_POINTER_3_DOWN";
	public final String FIELD_ACTION_POINTER_UP    		= "ACTION_POINTER_UP";
	public final String FIELD_ACTION_POINTER_1_UP			= "ACTION_POINTER_1_UP";
	public final String FIELD_ACTION_POINTER_2_UP			= "ACTION_POINTER_2_UP";
	public final String FIELD_ACTION_POINTER_3_UP			= "ACTION_POINTER_3_UP";
	public final String FIELD_ACTION_POINTER_ID_MASK   	= "ACTION_POINTER_ID_MASK";
	public final String FIELD_ACTION_POINTER_ID_SHIFT  	= "ACTION_POINTER_ID_SHIFT";
	
	private void retrieveActionMemberValues() {
		ACTION_DOWN 					= getValueOfPublicStaticIntField(FIELD_ACTION_DOWN);
		ACTION_UP 						= getValueOfPublicStaticIntField(FIELD_ACTION_UP);
		ACTION_MOVE 					= getValueOfPublicStaticIntField(FIELD_ACTION_MOVE);
		ACTION_CANCEL 					= getValueOfPublicStaticIntField(FIELD_ACTION_CANCEL);
		ACTION_OUTSIDE 				= getValueOfPublicStaticIntField(FIELD_ACTION_OUTSIDE);
		ACTION_POINTER_DOWN 			= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_DOWN);
		ACTION_POINTER_1_DOWN 		= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_1_DOWN);
		ACTION_POINTER_2_DOWN 		= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_2_DOWN);
		ACTION_POINTER_3_DOWN 		= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_3_DOWN);
		ACTION_POINTER_UP 			= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_UP);
		ACTION_POINTER_1_UP			= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_1_UP);
		ACTION_POINTER_2_UP			= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_2_UP);
		ACTION_POINTER_3_UP			= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_3_UP);
		ACTION_POINTER_ID_MASK 		= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_ID_MASK);
		ACTION_POINTER_ID_SHIFT 		= getValueOfPublicStaticIntField(FIELD_ACTION_POINTER_ID_SHIFT);
	}
	
	/**
	 * Starts with the id of the pointer at index order, but when more than one pointer is down it
	 * uses the index encoded in the action instead, e.g. action 0x0106 gives 1. The chosen id is
	 * turned back into an index with findPointerIndex; a reflective failure surfaces as -1.
	 */
	public int getPtrIndex( MotionEvent e, int order ) {
		int action = e.getAction();

		int ptrId = getPointerId(e, order);
		// with several pointers, take the pointer encoded in the action
		if ( getPointerCount(e) > 1 ) {
			ptrId = getPointerId(e, (action & ACTION_POINTER_ID_MASK) >> ACTION_POINTER_ID_SHIFT);
		}

		return findPointerIndex(e, ptrId);
	}
	
	/**
	 * Keeps the low byte and folds pointer down/up onto plain down/up: 0x0105 masks to 5 and
	 * becomes 0, 0x0206 masks to 6 and becomes 1; 2 and 3 pass unchanged.
	 */
	public int getAction( MotionEvent event ) {
		int action = event.getAction();
		
		action &= ACTION_MASK;
		// map pointer down/up (5/6) to plain down/up (0/1)
		if ( action < 7 && action > 4 ) {
			action -= 5;
		}
		return action;
	}

	public static boolean isMultiTouchSupported() {
		boolean bSupported = false;

		if ( mChecked == true ) {
			bSupported = mSupported;
		} else {
			mChecked = true;
			bSupported = existsApiInMotionEvent(FUNC_GET_POINTER_COUNT);
			mSupported = bSupported;
		}

		return bSupported;
	}
	
	/**
	 * getMethod with no parameter types matches only public no-argument methods. On a caught
	 * exception false is returned before anything is stored, so the name is looked up again next
	 * time.
	 */
	private static boolean existsApiInMotionEvent(String funcName) {
		boolean bExists = false;
		
		// search in the hash map
		if ( mMethodExistenceMap.containsKey(funcName) ) {
			bExists = mMethodExistenceMap.get(funcName);
		} else {		
			Boolean setIt = false;
			
			// method is not in the map, check it now.
			try {
				Class<?> c = MotionEvent.class;
				Method method = null;
				
				method = c.getMethod(funcName);
				
				if ( method != null ) {
					setIt = true;
				} else {
					setIt = false;
				}
			} catch (SecurityException e) {
				return bExists;
			} catch (NoSuchMethodException e) {
				return bExists;
			}
	
			bExists = setIt;
			
			mMethodExistenceMap.put(funcName, setIt);
		}
		
		return bExists;
	}
	
	// MotionEvent.getPointerCount()
	public int getPointerCount(MotionEvent event) {
		return get_NoParam_IntReturn(event, FUNC_GET_POINTER_COUNT);
	}
	
	public int findPointerIndex(MotionEvent event, int id) {
		return get_OneIntParam_IntReturn(event, FUNC_FIND_POINTER_INDEX, id);
	}
	
	public int getPointerId( MotionEvent event, int index ) {
		return get_OneIntParam_IntReturn(event, FUNC_GET_POINTER_ID, index);
	}
	
	/**
	 * Truncates the float toward zero, so 12.7 becomes 12; a reflective failure gives -1.
	 */
	public int getX( MotionEvent event, int index ) {
		return (int)get_OneIntParam_FloatReturn(event, FUNC_GET_X_BY_INDEX, index);
	}
	
	public int getY( MotionEvent event, int index ) {
		return (int)get_OneIntParam_FloatReturn(event, FUNC_GET_Y_BY_INDEX, index);
	}
	
	/**
	 * Looks up funcName(int) on every call, invokes it on event and unboxes an Integer; each
	 * caught reflection exception is printed and -1 returned.
	 */
	private int get_OneIntParam_IntReturn(MotionEvent event, String funcName, int param) {
		Object ret = null;
		
		try {
			Class<?> c = MotionEvent.class;
			Method method = null;
			method = c.getMethod(funcName, int.class);
			
			ret = method.invoke(event, param);
			
			return (Integer)ret;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (SecurityException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return -1;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return -1;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public float get_OneIntParam_FloatReturn(MotionEvent event, String funcName, int param) {
		Object ret = null;
		
		try {
			Class<?> c = MotionEvent.class;
			Method method = null;
			method = c.getMethod(funcName, int.class);
			
			ret = method.invoke(event, param);
			
			return (Float)ret;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (SecurityException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return -1;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return -1;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Same as the int-parameter helper but for a no-argument method.
	 */
	private int get_NoParam_IntReturn(MotionEvent event, String funcName) {
		Object ret = null;
		
		try {
			Class<?> c = MotionEvent.class;
			Method method = null;
			method = c.getMethod(funcName);
			
			ret = method.invoke(event);
			
			return (Integer)ret;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (SecurityException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return -1;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return -1;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Compares against raw action codes such as ACTION_POINTER_2_UP, so pass event.getAction(),
	 * not the folded getAction value. ACTION_POINTER_3_UP is not among the matches.
	 */
	public boolean isMultiTouchUp( int action ) {
		if ( action == ACTION_UP ||
				action == ACTION_POINTER_UP ||
				action == ACTION_POINTER_1_UP ||
				action == ACTION_POINTER_2_UP ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Like isMultiTouchUp without ACTION_UP, so only pointer-up codes match.
	 */
	public boolean isStrictMultiTouchUp( int action ) {
		if (action == ACTION_POINTER_2_UP ||
			action == ACTION_POINTER_1_UP ||
			action == ACTION_POINTER_UP
				) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Down counterpart of isMultiTouchUp: plain down plus pointer-down codes for indexes 0 and 1.
	 */
	public boolean isMultiTouchDown( int action ) {
		if ( action == ACTION_DOWN ||
				action == ACTION_POINTER_DOWN ||
				action == ACTION_POINTER_1_DOWN ||
				action == ACTION_POINTER_2_DOWN ) {
			return true;
		}
		
		return false;
	}

	public boolean isActionMove(int action) {
		if ( action == ACTION_MOVE ) {
			return true;
		}
		
		return false;
	}
	
}
