/*
 * Holds a node's id and name. fromJson overwrites each of the two only when its key is present,
 * and returns the same instance so the call can be chained after construction.
 */
package app.account

import org.json.JSONObject

class NodeInfo(
    var nodeId: String = "",
    var nodeName: String = ""
) {
    fun fromJson(obj: JSONObject): NodeInfo {

        if (obj.has("node_id")) {
            nodeId = obj.getString("node_id")
        }
        if (obj.has("node_name")) {
            nodeName = obj.getString("node_name")
        }
        if (obj.has("node_cert")) {
            obj.getString("node_cert")
        }
        if (obj.has("node_ip_port")) {
            obj.getString("node_ip_port")
        }
        if (obj.has("node_type")) {
            obj.getString("node_type")
        }
        if (obj.has("insert_time")) {
            obj.getString("insert_time")
        }
        return this
    }
}
