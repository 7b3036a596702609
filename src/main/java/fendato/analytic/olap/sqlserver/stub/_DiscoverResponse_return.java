package fendato.analytic.olap.sqlserver.stub;

/**
 * The content of the XML for Analysis element DiscoverResponse return: the elements it holds.
 */
public class _DiscoverResponse_return implements java.io.Serializable {
    private org.apache.axis.message.MessageElement [] _any;

    public _DiscoverResponse_return() {
    }

    public org.apache.axis.message.MessageElement [] get_any() {
        return _any;
    }

    public void set_any(org.apache.axis.message.MessageElement [] _any) {
        this._any = _any;
    }
}
