package com.evvelix.aspect;

import java.util.HashMap;

/**
 * An object's class name (under AspectUtil.CLASS_NAME) and its fields' values by field name
 * 
 */
public class SerializedMap extends HashMap<String, Object> {
}
