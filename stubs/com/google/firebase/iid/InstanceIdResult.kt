// Stand-in for the Firebase Instance ID service: the result holding the locally made token.
package com.google.firebase.iid

class InstanceIdResult internal constructor(val token: String)
