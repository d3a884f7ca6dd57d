/*
 * Builds a record's billing fields from an old and a fresh JSON object: for each listed field the
 * fresh value wins, otherwise the old value is kept. When both sides hold objects for "billing" or
 * "usage", they are merged key by key. Fields outside the list are left untouched on the target.
 */
package com.milenex.agent.mobile;

import java.util.Iterator;

import org.json.JSONObject;

public final class BillingFields {
  private static final String[] FIELDS = {"chargedPoint", "consumeCoinsKind", "legacyConsumeCoins", "consumeCoins", "consumeMoney", "thirdPartyConsumeMoney", "usageVersion", "usageCheckedAt", "usageNextSyncAt", "progress", "billing", "usage"};
  public static void merge(JSONObject target, JSONObject old, JSONObject fresh) throws Exception {
    for (String field : FIELDS) {
      if (fresh.has(field)) {
        JSONObject oldObject = old.optJSONObject(field), freshObject = fresh.optJSONObject(field);
        // Old usage {a:1,b:2} with fresh {b:3} gives {a:1,b:3}; if either side is not an object,
        // the fresh value replaces the old one whole.
        if (oldObject != null && freshObject != null && (field.equals("billing") || field.equals("usage"))) {
          JSONObject merged = new JSONObject(oldObject.toString());
          Iterator<String> keys = freshObject.keys();
          while (keys.hasNext()) { String key = keys.next(); merged.put(key, freshObject.opt(key)); }
          target.put(field, merged);
        } else target.put(field, fresh.opt(field));
      } else if (old.has(field)) target.put(field, old.opt(field));
    }
  }
}
