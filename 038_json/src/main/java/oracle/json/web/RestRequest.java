package oracle.json.web;

public class RestRequest {
}
