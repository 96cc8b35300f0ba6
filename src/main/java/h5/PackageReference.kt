/*
 * Identifies a package by its Java class. Equality and hashing use only jClass, so moduleName
 * never affects them.
 */
package h5

class PackageReference(override val jClass: Class<*>, moduleName: String) :
    c_2 {
    override fun equals(other: Any?): Boolean {
        return other is PackageReference
                && this.jClass == other.jClass
    }
    
    override fun hashCode(): Int {
        return jClass.hashCode()
    }
    
    override fun toString(): String {
        return "$jClass (Kotlin reflection is not available)"
    }
}
