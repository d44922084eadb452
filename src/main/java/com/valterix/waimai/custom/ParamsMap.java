/*
 * A plain HashMap subtype that adds no fields or behaviour.
 */
package com.valterix.waimai.custom;

import java.util.HashMap;

public class ParamsMap<K,V> extends HashMap<K,V>
{
    
}
