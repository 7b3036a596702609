/*
 * Combines the repository operations with CORBA object and IDL entity behaviour.
 */
package fendato.sree.corba;

import org.omg.CORBA.portable.IDLEntity;

public interface IDLRepletRepository extends IDLRepletRepositoryOperations, org.omg.CORBA.Object, IDLEntity
{
}
