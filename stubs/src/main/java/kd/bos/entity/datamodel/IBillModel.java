// Stand-in of the host platform: the data of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
