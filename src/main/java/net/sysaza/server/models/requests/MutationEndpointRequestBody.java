/*
 * Holds the fields shared by record-changing requests: the records with their children, three
 * container flags, client state and a container type. Instances are immutable once built. They
 * come either from the protected no-argument constructor, which sets every flag false and every
 * reference null, or from the Builder, whose values the protected constructor copies field by
 * field. Subclasses extend both the body and its Builder, so the base fields are filled the same
 * way.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import net.sysaza.dataaccess.nate.NateContainerType;
import net.sysaza.server.models.responses.business_data.NwRecordWithChildren;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * Encapsulates common fields to request body used for PUT/POST/PATCH/DELETE REST endpoints where
 * records are modified in some way (inserted, updated, deleted).
 */
@NwDataEnabled
public class MutationEndpointRequestBody {

	/**
	 * Protected so subclasses can read the records directly; the other fields are private.
	 */
	@NwDataField(key = "records")
	protected final List<NwRecordWithChildren> records;

	@NwDataField(key = "createContainer")
	private final boolean createContainer;

	@NwDataField(key = "commitContainer")
	private final boolean commitContainer;

	@NwDataField(key = "containerPerRecord")
	private final boolean containerPerRecord;

	@NwDataField(key = "clientState")
	private final Document clientState;

	@NwDataField(key = "containerType")
	private final NateContainerType containerType;

	/** No-args constructor set to protected to protect all fields from incomplete initialization */
	protected MutationEndpointRequestBody() {
		records = null;
		createContainer = false;
		commitContainer = false;
		containerPerRecord = false;
		clientState = null;
		containerType = null;
	}

	public List<NwRecordWithChildren> getRecords() {
		return records;
	}

	@Schema(
		defaultValue = "true",
		name = "createContainer",
		description = "Whether to create a new NATE container for this transaction"
	)
	public boolean isCreateContainer() {
		return createContainer;
	}

	@Schema(
		defaultValue = "true",
		name = "commitContainer",
		description = "Whether to commit the NATE container or not after this transaction"
	)
	public boolean isCommitContainer() {
		return commitContainer;
	}

	@Schema(
		defaultValue = "false",
		name = "containerPerRecord",
		description = "Boolean indicating if a separate new NATE container should be used for each record."
	)
	public boolean isContainerPerRecord() {
		return containerPerRecord;
	}

	@Hidden
	public Document getClientState() {
		return clientState;
	}

	public NateContainerType getContainerType() {
		return this.containerType;
	}

	/**
	 * Accepts any Builder subtype, letting subclass constructors pass their own builder through
	 * super(b); it reads the builder's fields directly, so the builder needs no getters.
	 */
	protected <B extends Builder<?>> MutationEndpointRequestBody(B b) {
		records = b.records;
		createContainer = b.createContainer;
		commitContainer = b.commitContainer;
		containerPerRecord = b.containerPerRecord;
		clientState = b.clientState;
		containerType = b.containerType;
	}

	public static class Builder<T extends Builder<?>> {

		List<NwRecordWithChildren> records;
		boolean createContainer = false;
		boolean commitContainer = false;
		boolean containerPerRecord = false;
		Document clientState;
		NateContainerType containerType;

		/**
		 * The cast is unchecked and relies on each subclass declaring itself as T, as
		 * LogicBlockEndpointRequestBody.Builder does, so that setters return the subclass builder
		 * type.
		 */
		protected T me() {
			return (T) this;
		}

		public T setRecords(List<NwRecordWithChildren> records) {
			this.records = records;
			return me();
		}

		public T setCreateContainer(boolean createContainer) {
			this.createContainer = createContainer;
			return me();
		}

		public T setCommitContainer(boolean commitContainer) {
			this.commitContainer = commitContainer;
			return me();
		}

		public T setContainerPerRecord(boolean containerPerRecord) {
			this.containerPerRecord = containerPerRecord;
			return me();
		}

		public T setClientState(Document clientState) {
			this.clientState = clientState;
			return me();
		}

		public T setContainerType(NateContainerType containerType) {
			this.containerType = containerType;
			return me();
		}

		/**
		 * Builds only the base type; LogicBlockEndpointRequestBody.Builder overrides this to
		 * return its own body.
		 */
		public MutationEndpointRequestBody build() {
			return new MutationEndpointRequestBody(me());
		}

	}

}
