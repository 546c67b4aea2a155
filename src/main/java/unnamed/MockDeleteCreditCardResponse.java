package unnamed;

public final class MockDeleteCreditCardResponse extends BaseResponse {
    private String responseId;

    public MockDeleteCreditCardResponse(Session session, RequestListener listener, String requestData, String responseId) {
        super(RequestType.DeleteCreditCardRequest, session, listener, requestData);
        // The id is fixed at construction and returned unchanged.
        this.responseId = responseId;
    }

    @Override
    public final String getResponseId() {
        return responseId;
    }

    /**
     * Nothing is checked before processing this mock reply.
     */
    @Override
    public final void validate() {
    }

    @Override
    public final void process() {
        // Passes getMockResponse() through the shared parseResponse path.
        parseResponse(getMockResponse());
    }

    @Override
    public final String getOperationName() {
        return "mockDeleteCreditCardResponse";
    }
}
