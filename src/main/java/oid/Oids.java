/*
 * Holds ObjectId constants built when the interface is first initialised. createGoogleOid
 * constructs seven ObjectIds and keeps only the last as googleOid. registerOids constructs a
 * further series and returns true, which becomes registered.
 */
package oid;

import asn1.ObjectId;

public interface Oids
{
    public static final ObjectId googleOid = createGoogleOid();
    public static final boolean registered = registerOids();
    
    static ObjectId createGoogleOid() {
        // These results are discarded, so only side effects inside the ObjectId constructor, if
        // any, matter here.
        new ObjectId("1.3.6.1.4.1.11591.1");
        new ObjectId("1.3.6.1.4.1.11591.2");
        new ObjectId("1.3.6.1.4.1.11591.2.1");
        new ObjectId("1.3.6.1.4.1.11591.2.1.1");
        new ObjectId("1.3.6.1.4.1.11591.3");
        new ObjectId("1.3.6.1.4.1.11591.12");
        return new ObjectId("1.3.6.1.4.1.11591.12.2");
    }
    
    static boolean registerOids() {
        new ObjectId("1.3.6.1.4.1.11591.13");
        new ObjectId("1.3.6.1.4.1.11591.13.2");
        new ObjectId("1.3.6.1.4.1.11591.13.2.1");
        new ObjectId("1.3.6.1.4.1.11591.13.2.2");
        new ObjectId("1.3.6.1.4.1.11591.13.2.3");
        new ObjectId("1.3.6.1.4.1.11591.13.2.4");
        new ObjectId("1.3.6.1.4.1.11591.13.2.21");
        new ObjectId("1.3.6.1.4.1.11591.13.2.22");
        new ObjectId("1.3.6.1.4.1.11591.13.2.23");
        new ObjectId("1.3.6.1.4.1.11591.13.2.24");
        new ObjectId("1.3.6.1.4.1.11591.13.2.41");
        new ObjectId("1.3.6.1.4.1.11591.13.2.42");
        new ObjectId("1.3.6.1.4.1.11591.13.2.43");
        new ObjectId("1.3.6.1.4.1.11591.13.2.44");
        new ObjectId("1.3.6.1.4.1.11591.14");
        new ObjectId("1.3.6.1.4.1.11591.14.1");
        // The last id is built from a parent ObjectId plus the child component 1, rather than from
        // a single dotted string.
        new ObjectId(new ObjectId("1.3.6.1.4.1.11591.15"), "1");
        return true;
    }
}
