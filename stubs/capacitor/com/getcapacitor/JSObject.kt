// Stand-in for Capacitor's Android runtime (see README): the JSON object calls carry.
package com.getcapacitor

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)
}
