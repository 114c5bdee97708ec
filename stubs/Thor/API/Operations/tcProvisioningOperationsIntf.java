// Stand-in for the OIM client API's tcProvisioningOperationsIntf; oim/ calls none of its methods.
// Not the vendor's interface.
package Thor.API.Operations;

public interface tcProvisioningOperationsIntf {
}
