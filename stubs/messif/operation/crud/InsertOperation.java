/*
 * Stand-in for the outside library's insert operation (no registry serves it): the records to
 * insert, and whether the algorithm checks that each holds the field its distance reads.
 */
package messif.operation.crud;

import java.util.Map;

import messif.data.DataObject;
import messif.operation.OperationBuilder;

public class InsertOperation {

    public final DataObject[] records;
    public final boolean checkFields;

    public InsertOperation(Map<String, Object> params, boolean checkFields) {
        this.records = (DataObject[]) OperationBuilder.take(params, "records", true);
        this.checkFields = checkFields;
    }
}
