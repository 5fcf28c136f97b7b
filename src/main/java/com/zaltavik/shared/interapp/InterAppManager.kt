package com.zaltavik.shared.interapp

// FIXME remove and/or define correctly an interface class
class InterAppManager {
}
