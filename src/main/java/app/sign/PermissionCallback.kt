/*
 * Reports a granted permission, or the raw results of a permission request.
 */
package app.sign

interface PermissionCallback {
    fun onPermissionGranted()
    fun onPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
