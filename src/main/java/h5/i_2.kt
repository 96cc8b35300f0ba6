package h5

class i_2(override val jClass: Class<*>, moduleName: String) :
    c_2 {
    /**
     * Only jClass counts. Instances differing only in moduleName are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is i_2
                && this.jClass == other.jClass
    }
    
    override fun hashCode(): Int {
        return jClass.hashCode()
    }
    
    override fun toString(): String {
        return "$jClass (Kotlin reflection is not available)"
    }
}
