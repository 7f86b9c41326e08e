// Stand-in for Firebase Remote Config's realtime update: the keys that changed.
package com.google.firebase.remoteconfig

class ConfigUpdate(val updatedKeys: Set<String>)
