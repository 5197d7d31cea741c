"""Stand-in for S3, which can't be had here: runs moto_server (Python moto) with the same
arguments, e.g. `python3 stubs/s3/s3_server.py -H 127.0.0.1 -p 5000`.

One reply is renamed on the way out: moto names the root element of its CompleteMultipartUpload
reply CompleteMultipartUploadResponse, where S3 sends CompleteMultipartUploadResult, and the AWS
SDK for Java 1.x reads only the latter, so without this no multipart upload completes."""
import sys

from moto.core.serialize import S3Serializer
from moto.server import main

moto_reply = S3Serializer._serialized_result_to_response


def reply_named_as_s3(self, resp, result, shape, serialized_result):
    resp = moto_reply(self, resp, result, shape, serialized_result)
    if self.operation_model.name == "CompleteMultipartUpload":
        resp["body"] = resp["body"].replace("CompleteMultipartUploadResponse", "CompleteMultipartUploadResult")
    return resp


S3Serializer._serialized_result_to_response = reply_named_as_s3

if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
