/*
 * Holds two fixed ASN.1 object identifiers shared through this interface.
 */
package oid2;

import asn1.ObjectId;

public interface OidConstants {
    ObjectId oidFirst = new ObjectId("0.4.0.127.0.15.1.1.13.0");

    ObjectId oidSecond = new ObjectId("0.4.0.127.0.15.1.1.14.0");
}
