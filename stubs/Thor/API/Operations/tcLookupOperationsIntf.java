// Stand-in for the OIM client API's tcLookupOperationsIntf; oim/ calls none of its methods.
// Not the vendor's interface.
package Thor.API.Operations;

public interface tcLookupOperationsIntf {
}
