/*
 * A serializable bean for the XML for Analysis type ">Execute>Properties" that holds an array of
 * Axis message elements as free-form XML content. Axis builds its serializer and deserializer from
 * one static type descriptor that maps the class to its XML name. Its equals and hashCode are
 * synchronized and use per-instance flags to stop re-entrant calls from recursing through the
 * element graph.
 */
package fendato.analytic.olap.sqlserver.stub;

public class _Execute_Properties  implements java.io.Serializable {
    /**
     * Null means no content; the accessors store and return this array reference as given.
     */
    private org.apache.axis.message.MessageElement [] _any;

    public _Execute_Properties() {
    }

    public org.apache.axis.message.MessageElement [] get_any() {
        return _any;
    }

    public void set_any(org.apache.axis.message.MessageElement [] _any) {
        this._any = _any;
    }

    /**
     * Holds the object being compared while an equals call is in progress, and is null otherwise.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof _Execute_Properties)) return false;
        _Execute_Properties other = (_Execute_Properties) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // In a nested call during a comparison, only identity with the object already being
        // compared counts as equal.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Equal when both arrays are null, or both are non-null and Arrays.equals matches them by
        // length and element by element; a null array against a non-null one gives false.
        _equals = true && 
            ((this._any==null && other.get_any()==null) || 
             (this._any!=null &&
              java.util.Arrays.equals(this._any, other.get_any())));
        // Cleared so that the next call compares fully again.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A nested call during hashing contributes 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the hash of each non-null, non-array element, so elements with
        // hashes 5 and 7 give 13 in either order.
        int _hashCode = 1;
        if (get_any() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(get_any());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(get_any(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(_Execute_Properties.class);

    static {
        // This binds the bean to its XML name in the XML for Analysis namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("urn:schemas-microsoft-com:xml-analysis", ">Execute>Properties"));
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // The mechanism type is ignored, and every call gets a new serializer sharing the same
        // descriptor.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
