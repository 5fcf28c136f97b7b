package com.zaltavik.models.networkListener

//Listens for network changes
//The 2 functions are used given they are expected calls
//started is used to start the network listener and make it active with the limitations of the platform
//close is used to stop the network listener and free resources

internal fun networkListener_started() {}
internal fun networkListener_close() {}
