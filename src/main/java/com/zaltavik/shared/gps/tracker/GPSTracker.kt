package com.zaltavik.shared.gps.tracker

// FIXME remove and/or define correctly an interface class
class GPSTracker {
}
