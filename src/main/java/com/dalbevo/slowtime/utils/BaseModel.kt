/*
 * Common Serializable base class that models such as Friend extend.
 */
package com.dalbevo.slowtime.utils

import java.io.Serializable

/**
 * 所有基础model都需要继承自此类
 */
abstract class BaseModel : Serializable {
    companion object {
        private const val serialVersionUID: Long = -1L
    }

}
