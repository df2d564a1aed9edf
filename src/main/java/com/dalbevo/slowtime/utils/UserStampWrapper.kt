package com.dalbevo.slowtime.utils

data class UserStampWrapper(var stamps: List<Stamp>)
