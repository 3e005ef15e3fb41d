package com.britevo.game.engine;

import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps string ids to resource ids, keyed by the id's hash code, with a fallback map for hash clashes.
 */
public class EngineBundle
{
    private SparseIntArray m_resourceArray;
    /**
     * Created lazily on the first hash clash; it stays null while every id has a distinct hash
     * code.
     */
    private Map<Object, Integer> m_clashMap;

    public EngineBundle() {
    	m_resourceArray = new SparseIntArray();
    }

    public EngineBundle add(String stringId, int resourceId) {
		if (resourceId == 0) {
			// Zero is rejected because SparseIntArray returns 0 for a missing key, so 0 marks an
			// empty slot.
			throw new IllegalArgumentException();
		}
    	
    	int key = stringId.hashCode();
    	int existingValue = m_resourceArray.get(key);
    	// The value -1 in the array marks a clashing hash. Resource IDs above zero are the only
    	// plain values, so they never collide with these markers.
    	if (existingValue == 0) {
    		m_resourceArray.put(key, resourceId);
    	}
    	else if (existingValue == -1) {
    		// if it's already a clash situation, simply add the new entry
    		m_clashMap.put(stringId, resourceId);
    	}
    	else {
    		// first clash for this hash: move the existing entry into the clash map and mark the hash as clashing
    		if (m_clashMap == null) {
    			m_clashMap = new HashMap<Object, Integer>();
    		}
			// The earlier entry is stored under its Integer hash key because its string is not
			// known here; get falls back to that key.
			m_clashMap.put(key, m_resourceArray.get(key));
			m_clashMap.put(stringId, resourceId);
    		m_resourceArray.put(key, -1);
    	}
    	
    	return this;
    }

    public int get(String stringId)  {
    	int key = stringId.hashCode();
    	int value = m_resourceArray.get(key);
    	// Values of 0 (missing) and -1 (clash) both go through this path; a missing id throws
    	// rather than returning 0.
    	if (value <= 0) {
    		Integer result = null;
    		
    		// check for clash
    		if (value == -1) {
    			result = m_clashMap.get(stringId);
    			if (result == null) {
    				result = m_clashMap.get(key);
    			}
    		}
    		
    		if (result != null) {
    			value = result;
    		}
    		else {
    			throw new IllegalArgumentException("Missing localization for " + stringId);
    		}
    	}
    	return value;
    }
}
