/*
 * String constants naming entity types, such as "pom_mftorder" or "pdm_mftbom", and field keys,
 * such as "qty" or "billno", kept in one place so that code can refer to them by constant rather
 * than by literal. The class holds no state and cannot be instantiated. Several constants hold the
 * same text under different names, so changing one of them does not change its twin.
 */
package kd.scmc.pm.common.om.consts;

public class PurBillConsts {

    // region key

    public static final String KEY_ENTITYID = "pom_mftorder";
    public static final String KEY_QTY = "qty";
    public static final String KEY_BILLNO = "billno";
    public static final String KEY_SEQ = "seq";
    /**
     * The value differs from KEY_ENTITYID by one extra letter, so the two constants name separate
     * entities.
     */
    public static final String ENTITYID_XMFTORDER = "pom_xmftorder";
    public static final String KEY_ORG = "org";
    public static final String KEY_CREATEORG = "createorg";
    /**
     * Holds the same "transactiontype" text as KEY_TRASACTOUT, so either constant matches the same
     * field.
     */
    public static final String KEY_OM_TRANSACTIONTYPE = "transactiontype";
    public static final String KEY_BIZTYPE = "biztype";

    /**
     * Equal to KEY_PDM_MFTBOM, so either name yields "pdm_mftbom".
     */
    public static final String ENTITYID_BOM = "pdm_mftbom";
    public static final String KEY_TRASACTOUT = "transactiontype";
    /**
     * Unlike KEY_TRASACTOUT, this holds "transouttypeid", a separate key.
     */
    public static final String KEY_TRASACTOUT_NAME = "transouttypeid";
    public static final String KEY_REQUIREORG = "requireorg";
    public static final String KEY_MPDM_TRANSACTOUT = "mpdm_transactout";
    public static final String KEY_PDM_MFTBOM = "pdm_mftbom";
    public static final String KEY_ISFAULT = "isfault";

    public static final String KEY_BOMTYPE = "bomtype";
    public static final String KEY_BOMTYPES = "bomtypes";
    public static final String KEY_BOMID = "bomid";
    /**
     * Same "bomid" value as KEY_BOMID, so the two constants can be used interchangeably.
     */
    public static final String KEY_BOM = "bomid";
    public static final String KEY_BOMNAME = "bomname";
    /**
     * Same "number" text as KEY_NUMBER, despite the BOM prefix.
     */
    public static final String KEY_BOMNUMBER = "number";

    public static final String KEY_ROUTENAME = "routename";
    public static final String KEY_ROUTEID = "routeid";
    public static final String KEY_PDM_ROUTE = "pdm_route";

    public static final String KEY_EXPENDBOMTIME = "expendbomtime";
    /**
     * These plain keys name the date fields directly, while KEY_BOM_EFFECTDATE and
     * KEY_BOM_INVALIDDATE below reach the same field names through the "version" path.
     */
    public static final String KEY_BOMVERSION_EFFECTDATE = "effectdate";
    public static final String KEY_BOMVERSION_INVALIDDATE = "invaliddate";

    /**
     * Dotted paths of the form "version.effectdate" read a field through the "version" reference,
     * whose key is KEY_BOM_VERSION.
     */
    public static final String KEY_BOM_EFFECTDATE = "version.effectdate";
    public static final String KEY_BOM_INVALIDDATE = "version.invaliddate";

    public static final String KEY_ECN = "ecn";
    public static final String KEY_ECNVERSION = "ecnversion";
    public static final String KEY_ECNVERSION_NAME = "ecnversionname";
    public static final String KEY_REPLACENO = "replaceno";
    public static final String KEY_BOMREPLACENO = "bomreplaceno";
    public static final String KEY_BOMREPLACENO_NAME = "bomreplacenoname";

    /**
     * KEY_BOMVERSION holds the entity text "bd_bomversion", while KEY_BOMVERSION_ID holds the
     * field text "bomversion", so the two are not interchangeable.
     */
    public static final String KEY_BOMVERSION = "bd_bomversion";
    public static final String KEY_BOMVERSION_NAME = "bomversionname";
    public static final String KEY_BOMVERSION_ID = "bomversion";

    // 供应商
    public static final String KEY_SUPPLIER = "supplier";

    public static final String KEY_PM_OM_PURORDERBILL = "pm_om_purorderbill";

    public static final String KEY_BD_MATERIALPURCHASEINFO = "bd_materialpurchaseinfo";

    public static final String KEY_AUXPTY = "auxpty";

    public static final String KEY_FEEDTYPE = "feedtype";

    public static final String ENTITYID_ENTRY = "billentry";
    public static final String KEY_BOM_VERSION = "version";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_MATERIAL = "material";
    public static final String KEY_MATERIALENTITYID = "bd_material";

    public static final String KEY_MATERIALINVINFO = "bd_materialinventoryinfo";
    /**
     * Built as KEY_MATERIAL + "." + "masterid", which yields "material.masterid". It is still a
     * compile-time constant, and it follows any change to KEY_MATERIAL.
     */
    public static final String KEY_BOM_MATERIAL = KEY_MATERIAL + "." + "masterid";

    public static final String KEY_BD_MATERIALMFTINFO = "bd_materialmftinfo";

    // 明细表用到的批号
    public static final String KEY_BATCHNO = "batchno";
    // 基本单位
    public static final String KEY_BASEUNIT = "baseunit";
    // 基本数量
    public static final String KEY_BASEQTY = "baseqty";

    public static final String KEY_AUXPTYUNIT = "auxptyunit";
    public static final String KEY_AUXUNIT = "auxunit";

    public static final String KEY_AUXPROPERTY = "auxproperty";

    public static final String KEY_UNIT = "unit";

    public static final String KEY_ENTRY_PROJECT = "project";

    public static final String KEY_ENTRY_WBS = "wbs";
    public static final String KEY_REQUIRETYPE = "requiretype";

    // 订单行ID
    public static final String STOCK_ORDERENTRYID = "orderentryid";
    /**
     * The component-list key sits next to STOCK_ORDERENTRYID, which holds the order line id.
     */
    public static final String KEY_ENTITYID_STOCK = "om_componentlist";
    public static final String KEY_VIEWSTOCK = "viewstock";
    /**
     * BTN_GENLOTNUM and PM_OM_SELECTLOT hold plain strings like the field keys, so nothing in this
     * class separates buttons from entities.
     */
    public static final String BTN_GENLOTNUM = "genlotnum";
    public static final String PM_OM_SELECTLOT = "pm_om_selectlot";

    public static final String KEY_CONFIGUREDCODE = "configuredcode";
    public static final String KEY_ENTRYRECORG = "entryrecorg";

    public static final String ENTITY_BD_CONFIGUREDCODE = "bd_configuredcode";

    public static final String KEY_MODELTYPE = "modeltype";

    public static final String FIELD_DEPT = "dept";
    public static final String FIELD_OPERATOR = "operator";

    public static final String FIELD_LINKMAN = "linkman";

    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_PROVIDERLINKMAN = "providerlinkman";

    public static final String FIELD_PROVIDERADDRESS = "provideraddress";

    public static final String FIELD_COMMENT = "comment";
    public static final String FIELD_TOTALAMOUNT = "totalamount";
    public static final String FIELD_TOTALALLAMOUNT = "totalallamount";
    public static final String FIELD_TOTALTAXAMOUNT = "totaltaxamount";
    //行类型
    public static final String KEY_LINETYPE = "linetype";
    // 明细行基本数量
    public static final String KEY_INVBASEQTY = "invbaseqty";

    public static final String KEY_ROWCLOSESTATUS = "rowclosestatus";
    public static final String KEY_CLOSESTATUS = "closestatus";

    public static final String KEY_CLOSER = "closer";
    public static final String KEY_CLOSEDATE = "closedate";


    /**
     * The private constructor blocks instantiation, so the class serves only as a holder for
     * static constants.
     */
    private PurBillConsts() {
    }

    // endregion

}
