/*
 * Stand-in for the platform's design object service: every design object (content items with an
 * object type, datatypes, objects on the remote design object server) and the selection of those
 * matching a criteria, as the current user sees them.
 */
package com.torneno.object;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.ix.LocalIdMap;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Application;
import com.torneno.suiteapi.content.Constant;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.UserRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppianObjectService {
    /** A design object: its properties, by the names of ObjectPropertyName, and the object itself. */
    public record DesignObject(String uuid, Long id, Long typeId, boolean environmentSpecific, boolean deactivated,
                               Object source) {
        public Object get(String property) {
            return switch (property) {
                case "uuid" -> uuid;
                case "id" -> id;
                case "typeId" -> typeId;
                case "isEnvironmentSpecific" -> environmentSpecific;
                case "deactivated" -> deactivated;
                default -> null;
            };
        }
    }

    /** The objects the user may see: all for an administrator, else the applications they may view and their members. */
    public static List<DesignObject> objects(ServiceContext sc) {
        ContentService contentService = ServiceLocator.getContentService(sc);
        List<Content> contents = contentService.listAll();
        List<DesignObject> all = new ArrayList<>();
        contents.stream().filter(c -> c.getObjectTypeId() != null).forEach(c -> all.add(new DesignObject(c.getUuid(),
                c.getId(), c.getObjectTypeId(), c instanceof Constant k && k.isEnvironmentSpecific(), false, c)));
        TypeService.getDatatypes().forEach(d -> all.add(
                new DesignObject(d.uuid(), d.id(), AppianTypeLong.DATATYPE, false, d.deactivated(), d)));
        ApiClient.getObjects().forEach(r -> all.add(
                new DesignObject(r.getUuid(), r.getId(), Type.getType(r.getType()).getTypeId(), false, false, r)));
        if (sc.isAdministrator()) {
            return all;
        }
        UserRef user = ExtendedUserService.getUserByUsername(sc.getUsername());
        Set<String> visible = contents.stream()
                .filter(c -> c instanceof Application && user != null && contentService.canViewApplication(c.getUuid(), user.getUuid()))
                .flatMap(a -> Stream.concat(Stream.of(a.getUuid()), ((Application) a).getObjectUuids().stream()))
                .collect(Collectors.toSet());
        all.removeIf(o -> !visible.contains(o.uuid()));
        return all;
    }

    public AppianObjectSelection select(Criteria criteria) {
        return select(criteria, objects(new ServiceContextProvider().get()));
    }

    /** Selects, among the objects the selector gives, those matching the criteria. */
    public AppianObjectSelection select(Criteria criteria, Select select) {
        SelectContext context = new SelectContext(
                AppianScriptContextBuilder.init().serviceContext(new ServiceContextProvider().get()).build());
        return select(criteria, select.performSelectTransform(context).getReferences().stream()
                .filter(DesignObject.class::isInstance).map(DesignObject.class::cast).collect(Collectors.toList()));
    }

    private static AppianObjectSelection select(Criteria criteria, List<DesignObject> candidates) {
        LocalIdMap selected = new LocalIdMap();
        candidates.stream().filter(o -> criteria.matches(o::get)).forEach(selected::add);
        return new AppianObjectSelection(selected);
    }
}
